// Stand-in for the download library that the app reaches through cl.g_2, cl.h_2 and cl.j_2:
// set up with g_2.c, a download is built with g_2.b(url, dirPath, fileName).a() and started with H.
package cl

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object g_2 {
    internal var config = h_2.f().a()

    fun c(context: Context, config: h_2) {
        this.config = config
    }

    fun b(url: String, dirPath: String, fileName: String) = l_2(url, dirPath, fileName)
}

/** Builder of one download request. */
class l_2 internal constructor(
    private val url: String,
    private val dirPath: String,
    private val fileName: String
) {
    fun a() = m_2(url, dirPath, fileName)
}

/** One download: an HTTP GET of url written to dirPath/fileName on a background thread. */
class m_2 internal constructor(
    private val url: String,
    private val dirPath: String,
    private val fileName: String
) {
    private var progressListener: ((j_2) -> Unit)? = null
    private val mainThread = Handler(Looper.getMainLooper())

    /** Sets the listener of progress reports, posted on the main thread as bytes arrive. */
    fun C(listener: (j_2) -> Unit) = apply { progressListener = listener }

    /** Starts the download; the finish or the failure reaches callback on the main thread. */
    fun H(callback: i_2) {
        val config = g_2.config
        thread(name = "download $fileName") {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = config.connectTimeout
                connection.readTimeout = config.readTimeout
                try {
                    if (connection.responseCode !in 200..299) {
                        throw IOException("HTTP ${connection.responseCode} ${connection.responseMessage}")
                    }
                    download(connection)
                } finally {
                    connection.disconnect()
                }
                mainThread.post { callback.a() }
            } catch (e: Exception) {
                mainThread.post { callback.b(e) }
            }
        }
    }

    private fun download(connection: HttpURLConnection) {
        val total = connection.contentLengthLong
        val directory = File(dirPath)
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create $dirPath")
        var received = 0L
        connection.inputStream.use { input ->
            FileOutputStream(File(directory, fileName)).use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    received += count
                    val progress = j_2(received, total)
                    progressListener?.let { listener -> mainThread.post { listener(progress) } }
                }
            }
        }
    }
}
