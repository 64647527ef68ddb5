package co.classplus.app.data.model.studentprofile.batch

/** One batch of a student, with the progress made in it (0-100). */
class BatchProgressModel(
    val progress: Int,
    val title: String,
    val batchId: Int,
    val batchCode: String,
    val progressCode: String,
    val isProgressDisabled: Boolean
)
