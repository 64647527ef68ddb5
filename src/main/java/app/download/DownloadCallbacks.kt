package app.download

import android.content.Context
import cl.i_2
import co.classplus.app.data.model.notices.history.Attachment
import co.rogers.gkmdz.R
import listener.FileDownloadListener
import listener.FileDownloadProgressListener
import java.io.File

/** Reports the downloaded file, or what went wrong, to a FileDownloadListener. */
class SimpleDownloadCallback(
    private val listener: FileDownloadListener,
    private val file: File
) : i_2 {
    /** The download lands in directoryPath under file's name. */
    constructor(listener: FileDownloadListener, directoryPath: String, file: File) :
        this(listener, File(directoryPath, file.name))

    override fun a() = listener.onDownloadComplete(file)

    override fun b(error: Exception) = listener.onError(error.message.orEmpty())
}

typealias BatchDownloadCallback = SimpleDownloadCallback

typealias AssignmentDownloadCallback = SimpleDownloadCallback

/** Reports the attachment's download, or a general error text, to a FileDownloadProgressListener. */
class ProgressDownloadCallback(
    type: Int,
    private val file: File,
    private val context: Context,
    private val attachment: Attachment,
    private val listener: FileDownloadProgressListener
) : i_2 {
    override fun a() = listener.onDownloadComplete(attachment.id, attachment.url, file)

    override fun b(error: Exception) = listener.onError(
        attachment.id,
        attachment.url,
        context.getString(R.string.some_error_occurred_please_try_again)
    )
}
