package app.download

import android.content.Context

/** A folder or file of the app's; AttachmentDownloader.getStorageFile gives each its path. */
sealed class StorageLocation(val context: Context) {
    class Receipts(context: Context) : StorageLocation(context)
    class Downloads(context: Context) : StorageLocation(context)
    class Posters(context: Context) : StorageLocation(context)
    class Doodling(context: Context) : StorageLocation(context)
    class Batch(context: Context, val batchId: String) : StorageLocation(context)
    class DownloadFile(context: Context, val fileName: String) : StorageLocation(context)
    class ReceiptFile(context: Context, val fileName: String) : StorageLocation(context)
    class DoodlingFile(context: Context, val fileName: String) : StorageLocation(context)
    class BatchFile(context: Context, val batchId: String, val fileName: String) : StorageLocation(context)
    class MarketingVideo(context: Context, val fileName: String) : StorageLocation(context)
    class Apk(context: Context, val versionName: String) : StorageLocation(context)
    class CourseContent(context: Context) : StorageLocation(context)
    class CourseContentFile(context: Context, val fileName: String) : StorageLocation(context)
    class AssignmentFolder(context: Context, val batchId: String, val assignmentId: String) : StorageLocation(context)
    class AssignmentFile(
        context: Context,
        val batchId: String,
        val assignmentId: String,
        val fileName: String
    ) : StorageLocation(context)
    class VoiceMemos(context: Context) : StorageLocation(context)
    class VoiceMemoFile(context: Context, val fileName: String) : StorageLocation(context)
}
