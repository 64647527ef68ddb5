package listener

import java.io.File

interface FileDownloadListener {
    fun onDownloadComplete(file: File)
    fun onError(message: String)
}
