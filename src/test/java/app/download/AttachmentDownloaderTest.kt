package app.download

import android.app.DownloadManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import co.classplus.app.data.model.notices.history.Attachment
import com.sun.net.httpserver.HttpServer
import listener.FileDownloadListener
import listener.FileDownloadProgressListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import util.AttachmentUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AttachmentDownloaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val served = ByteArray(20_000) { (it % 251).toByte() }
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path.startsWith("/files/")) {
                exchange.sendResponseHeaders(200, served.size.toLong())
                exchange.responseBody.use { it.write(served) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    private fun attachment(name: String?, path: String = "files/notes.pdf", id: Int = -1) = Attachment().apply {
        url = url(path)
        fileName = name
        this.id = id
    }

    /** Renames the stamped file as if it had been saved in an earlier minute. */
    private fun stampEarlier(file: File) =
        file.renameTo(File(file.parent, file.name.replace(Regex("\\d{4}(_\\d\\d){4}"), "2020_01_01_00_00")))

    /** Runs the main looper until [value] gives something; the download runs on its own thread. */
    private fun <T> await(value: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no result from the download")
    }

    private class Result : FileDownloadListener {
        var file: File? = null
        var error: String? = null
        override fun onDownloadComplete(file: File) { this.file = file }
        override fun onError(message: String) { error = message }
    }

    private class Progress : FileDownloadProgressListener {
        val percents = ArrayList<Int>()
        var finished: Triple<Int, String, File>? = null
        var error: Triple<Int, String, String>? = null
        override fun onProgress(id: Int, url: String, totalBytes: Long, downloadedBytes: Long, percent: Int) {
            percents.add(percent)
        }
        override fun onDownloadComplete(id: Int, url: String, file: File) { finished = Triple(id, url, file) }
        override fun onError(id: Int, url: String, message: String) { error = Triple(id, url, message) }
    }

    @Test
    fun downloadAttachment_putsDocumentsInCacheAndMediaInCourseContent() {
        val document = Result()
        AttachmentDownloader.downloadAttachment(context, attachment("Notes.pdf", id = 42), 0, document)
        val cached = await { document.file }
        assertEquals(context.cacheDir, cached.parentFile)
        assertTrue(cached.name, cached.name.startsWith("Notes_42_") && cached.name.endsWith(".pdf"))
        assertArrayEquals(served, cached.readBytes())

        val lesson = attachment(null, "files/lesson.mp4")
        assertFalse(AttachmentDownloader.isAttachmentDownloaded(context, lesson))
        val media = Result()
        AttachmentDownloader.downloadAttachment(context, lesson, AttachmentUtils.TYPE_VIDEO, media)
        val saved = await { media.file }
        assertTrue(saved.path, saved.path.endsWith("Edutrail/Courses Content/lesson.mp3"))
        assertArrayEquals(served, saved.readBytes())
        assertTrue(AttachmentDownloader.isAttachmentDownloaded(context, lesson))

        val named = attachment("Lesson.mp4", "files/lesson.mp4", id = 5)
        val earlier = Result()
        AttachmentDownloader.downloadAttachment(context, named, AttachmentUtils.TYPE_VIDEO, earlier)
        assertTrue(stampEarlier(await { earlier.file }))
        assertTrue(AttachmentDownloader.isAttachmentDownloaded(context, named))
    }

    @Test
    fun downloadAttachmentWithProgress_reportsPercentThenTheFinishOrTheError() {
        val notes = attachment("Notes.pdf", id = 7)
        val progress = Progress()
        AttachmentDownloader.downloadAttachmentWithProgress(context, notes, 0, progress)
        val (id, url, file) = await { progress.finished }
        assertEquals(7 to notes.url, id to url)
        assertArrayEquals(served, file.readBytes())
        assertEquals(100, progress.percents.last())
        assertTrue(progress.percents.zipWithNext().all { (a, b) -> a <= b })

        val missing = attachment("Gone.pdf", "missing.pdf", id = 8)
        val failed = Progress()
        AttachmentDownloader.downloadAttachmentWithProgress(context, missing, 0, failed)
        assertEquals(Triple(8, missing.url, "Some error occurred, please try again"), await { failed.error })
        assertNull(failed.finished)
    }

    @Test
    fun downloadBatchFile_landsInTheBatchFolder() {
        val sheet = attachment(null, "files/sheet.pdf")
        assertFalse(AttachmentDownloader.isBatchFileDownloaded(context, sheet, "B12"))
        val result = Result()
        AttachmentDownloader.downloadBatchFile(context, sheet, "B12", result)
        val file = await { result.file }
        assertTrue(file.path, file.path.endsWith("Edutrail/B12/sheet.pdf"))
        assertArrayEquals(served, file.readBytes())
        assertTrue(AttachmentDownloader.isBatchFileDownloaded(context, sheet, "B12"))

        val named = attachment("Sheet.pdf", "files/sheet.pdf", id = 9)
        val earlier = Result()
        AttachmentDownloader.downloadBatchFile(context, named, "B12", earlier)
        assertTrue(stampEarlier(await { earlier.file }))
        assertTrue(AttachmentDownloader.isBatchFileDownloaded(context, named, "B12"))
    }

    @Test
    fun downloadAssignmentFile_landsInTheAssignmentFolderNamedWithTheStudent() {
        val essay = attachment("Essay.docx", "files/x9.pdf", id = 7)
        assertFalse(AttachmentDownloader.isAssignmentFileDownloaded(context, essay, "B12", "A3", "s1"))
        val result = Result()
        AttachmentDownloader.downloadAssignmentFile(context, essay, "B12", "A3", "s1", result)
        val file = await { result.file }
        assertTrue(file.path, file.path.endsWith("Edutrail/B12/A3/Essay_7_s1.pdf"))
        assertArrayEquals(served, file.readBytes())
        assertTrue(AttachmentDownloader.isAssignmentFileDownloaded(context, essay, "B12", "A3", "s1"))
    }

    @Test
    fun downloadGeneralFile_rejectsBadInputEnqueuesOrOpensTheSavedCopy() {
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        AttachmentDownloader.downloadGeneralFile(context, url("files/a.pdf"), "")
        AttachmentDownloader.downloadGeneralFile(context, "ftp://127.0.0.1/a.pdf", "a.pdf")
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloads.requestCount)

        AttachmentDownloader.downloadGeneralFile(context, url("files/a.pdf"), "  a:b?.pdf.. ")
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url("files/a.pdf")), request.uri)
        assertTrue(request.destination.toString(), request.destination.path!!.endsWith("Edutrail/downloads/a_b_.pdf"))

        AttachmentDownloader.getDownloadFile(context, "report.pdf")!!.writeBytes(served)
        AttachmentDownloader.downloadGeneralFile(context, url("files/report.pdf"), "report.pdf")
        assertEquals(1, downloads.requestCount)
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("content", opened.data!!.scheme)
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun folders_liveUnderEdutrailAndToastWhenTheyCannotBeMade() {
        val receipt = AttachmentDownloader.getReceiptFile(context, "https://127.0.0.1/r/receipt-1.pdf")!!
        assertTrue(receipt.path.endsWith("Edutrail/Edutrail Receipts/receipt-1.pdf"))
        assertTrue(receipt.parentFile!!.isDirectory)
        val doodle = AttachmentDownloader.getDoodlingFile(context, attachment(null, "files/d.png")) as File
        assertTrue(doodle.path.endsWith("Edutrail/Edutrail Doodling/d.png"))
        assertEquals(doodle.parent, AttachmentDownloader.getDoodlingPath(context))
        val memo = AttachmentDownloader.getVoiceMemoFile(context)!!
        assertTrue(memo.path, memo.parentFile!!.isDirectory && memo.path.contains("Edutrail/Voice Memo(s)/voice_"))
        assertTrue(AttachmentDownloader.getApkPath(context, "2.1").endsWith("Edutrail/apks/2.1"))
        assertEquals(context.filesDir, AttachmentDownloader.getFilesDirFile(context, attachment("N.pdf")).parentFile)
        assertEquals(0, ShadowToast.shownToastCount())

        val downloadsPath = AttachmentDownloader.getDownloadsPath(context)!!
        assertTrue(downloadsPath.endsWith("Edutrail/downloads"))
        File(downloadsPath).parentFile!!.apply { deleteRecursively() }.writeText("a file where the folder belongs")
        assertNull(AttachmentDownloader.getDownloadsPath(context))
        assertNull(AttachmentDownloader.getDownloadFile(context, "x.pdf"))
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun saveBitmapAsPng_writesThePosterThroughMediaStore() {
        val resolver = shadowOf(context.contentResolver)
        val png = ByteArrayOutputStream()
        // With no MediaStore provider the first insert gets id 1.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), png)
        AttachmentDownloader.saveBitmapAsPng(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), context, "poster")
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Download/Edutrail/posters", values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals("image/png", values.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertTrue(values.getAsString(MediaStore.Downloads.DISPLAY_NAME).matches(Regex("poster \\d+\\.png")))
        assertEquals("PNG", png.toByteArray().copyOfRange(1, 4).decodeToString())
    }

    @Test
    fun nameRules() {
        val notes = Attachment().apply { url = "https://127.0.0.1/f/abc.pdf"; fileName = "Notes.pdf"; id = 42 }
        assertEquals("Notes_42.pdf", AttachmentDownloader.buildFileName(notes, ""))
        assertEquals("Notes_abc.pdf", AttachmentDownloader.buildFileName(notes, "Free Study Material "))
        notes.id = -1
        notes._id = "x1"
        assertEquals("Notes_x1.pdf", AttachmentDownloader.buildFileName(notes, ""))
        notes._id = null
        notes.modifiedFileName = "Renamed.txt"
        assertEquals("Renamed.pdf", AttachmentDownloader.buildFileName(notes, ""))
        notes.modifiedFileName = "Q&A: 'one'"
        assertEquals("Q&A- -one-.pdf", AttachmentDownloader.buildFileName(notes, ""))
        assertTrue(AttachmentDownloader.buildTimestampedFileName(notes.apply { id = 3 }, "")
            .matches(Regex("Q&A- -one-_3_\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.pdf")))

        assertEquals("a_b_.pdf", AttachmentDownloader.sanitizeFileName("  a:b?.pdf.. "))
        assertEquals(184, AttachmentDownloader.sanitizeFileName("n".repeat(246) + ".pdf").length)
        assertTrue(AttachmentDownloader.sanitizeFileName(" .. ").startsWith("download_"))
        assertEquals("a-b-c-d-e", AttachmentDownloader.replaceInvalidChars("a:b?c#d'e"))
        assertEquals(".gz", AttachmentDownloader.getExtension("a.tar.gz"))
        assertEquals("", AttachmentDownloader.getExtension("noext"))
        assertTrue(AttachmentDownloader.isHttpUrl("https://127.0.0.1/a", "a"))
        assertFalse(AttachmentDownloader.isHttpUrl("https://127.0.0.1/a", null))
        assertFalse(AttachmentDownloader.isHttpUrl("content://a", "a"))
    }
}
