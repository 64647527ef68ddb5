package listener

import java.io.File

interface FileDownloadProgressListener {
    fun onProgress(id: Int, url: String, totalBytes: Long, downloadedBytes: Long, percent: Int)
    fun onDownloadComplete(id: Int, url: String, file: File)
    fun onError(id: Int, url: String, message: String)
}
