/*
 * Works out where attachments, receipts, doodling files, voice memos and other downloads live on
 * the device, and starts their downloads. Every location goes through getStorageFile, which maps a
 * StorageLocation kind to a relative path under the public Downloads folder or the external
 * storage root, and canUseStorage creates that folder before a file in it is named. File names
 * come from buildFileName or buildTimestampedFileName, which on R and later adds a minute stamp,
 * and the downloaded checks look past that stamp. Download calls resolve a target File, report to
 * the listener when there is none, and otherwise start a transfer into that file's folder;
 * downloadGeneralFile instead hands the URL to the system DownloadManager.
 */
package app.download

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import cl.g_2
import cl.h_2
import cl.j_2
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.notices.history.Attachment
import co.rogers.gkmdz.R
import util.AttachmentUtils
import storage.ScopedStorage
import listener.FileDownloadListener
import listener.FileDownloadProgressListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A singleton, so the init block below runs once, the first time any member is touched, and always
 * before any of the download chains further down.
 */
@Suppress("unused")
object AttachmentDownloader {
    /**
     * The setup is passed the application instance rather than a caller's context, so it does not
     * hold on to any screen.
     */
    init {
        val config = h_2.f()
            .c(true)
            .d(30000)
            .b(30000)
            .a()


        g_2.c(ClassplusApplication.getInstance(), config)
    }


    /**
     * Picks the target file by type, then starts the transfer into that file's folder under the
     * file's own name; results reach fileDownloadListener through SimpleDownloadCallback.
     */
    fun downloadAttachment(
        context: Context,
        attachment: Attachment,
        type: Int,
        fileDownloadListener: FileDownloadListener
    ) {
        // Media types go to the shared course content folder, so they are kept and found again by
        // isAttachmentDownloaded; every other type goes to the app's private cache.
        val file: File? = when {
            AttachmentUtils.isMediaType(type) -> {
                getVideoFile(context, attachment)
            }
            else -> {
                getCacheFile(context, attachment)
            }
        }
        // A null file means the course content folder could not be created; that and an
        // unparseable path both end with onError and no transfer.
        if (file == null || Uri.parse(file.absolutePath).path == null) {
            fileDownloadListener.onError(context.getString(R.string.some_error_occurred_please_try_again))
            return
        }

        // Unless the path is an existing folder, its parent is used as the download folder.
        val directoryPath: String? = if (!file.isDirectory) {
            file.parent
        } else {
            file.absolutePath
        }

        // A null parent only happens for a path with no folder part, and then nothing is started
        // and the listener is not called.
        if (directoryPath != null) {
            g_2.b(attachment.url, directoryPath, file.name)
                .a()
                .H(SimpleDownloadCallback(fileDownloadListener, directoryPath, file))
        }
    }




    /**
     * On R and later every call made in a different minute yields a different name, so a later
     * call will not name the file an earlier download wrote. The batch id is empty, so the free
     * study material branch of the builders never applies here.
     */
    fun getCacheFile(context: Context, attachment: Attachment): File {
        return File(
            context.cacheDir,
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> buildTimestampedFileName(
                        attachment,
                        ""
                    )
                else -> buildFileName(attachment, "")
            }
        )
    }

    /**
     * Order matters: the URL and name are checked, the name is cleaned, a file already in the
     * downloads folder is opened instead of fetched again, and only then is a download queued. Any
     * exception along the way is logged and shown as the failure toast.
     */
    fun downloadGeneralFile(context: Context, url: String?, fileName: String?) {
        try {
            if (!isHttpUrl(url, fileName)) {
                showFailedToast(context)
                return
            }

            val safeName = sanitizeFileName(fileName)
            if (safeName.isEmpty()) {
                showFailedToast(context)
                return
            }

            if (openExistingFile(context, safeName)) {
                return
            }

            // The !! cannot throw here, because isHttpUrl returned false for a null or empty url.
            enqueueDownload(context, url!!, safeName)
        } catch (e: Exception) {
            Log.e("CpDownloadManager", "Error in downloadGeneralFileWithNotification: ${e.message}", e)
            showFailedToast(context)
        }
    }

    fun isHttpUrl(url: String?, fileName: String?): Boolean {
        if (url.isNullOrEmpty() || fileName.isNullOrEmpty()) return false
        return url.startsWith("http://") || url.startsWith("https://")
    }

    /**
     * Example: "  report:v2?.pdf.. " is trimmed, becomes "report_v2_.pdf..", then loses its
     * trailing dots to give "report_v2_.pdf".
     */
    fun sanitizeFileName(fileName: String?): String {
        val sanitized = fileName?.trim()
            ?.replace('<', '_')
            ?.replace('>', '_')
            ?.replace(':', '_')
            ?.replace('"', '_')
            ?.replace('|', '_')
            ?.replace('?', '_')
            ?.replace('*', '_')
            ?.replace('\\', '_')
            ?.replace('/', '_')
            ?.trimEnd('.', ' ')

        // A name that cleans down to nothing is replaced by "download_" plus the current time in
        // milliseconds.
        val nonEmptyName = sanitized.takeIf { !it.isNullOrEmpty() }
            ?: "download_${System.currentTimeMillis()}"

        // Names over 200 characters keep their extension and cut the base to 180 characters; a 250
        // character name ending in ".pdf" becomes 180 + 4 = 184 characters.
        return if (nonEmptyName.length > 200) {
            val extension = getExtension(nonEmptyName)
            val baseName = nonEmptyName.substring(0, nonEmptyName.length - extension.length)
            baseName.take(180) + extension
        } else {
            nonEmptyName
        }
    }

    /**
     * Opens the file when it is already in the downloads folder and returns true, so the caller
     * skips the download; any failure counts as not found.
     */
    fun openExistingFile(context: Context, fileName: String): Boolean {
        return try {
            val existingFile = getDownloadFile(context, fileName)
            if (existingFile != null && existingFile.exists()) {
                FileOpener.open(context, existingFile)
                true
            } else false
        } catch (e: Exception) {
            Log.e("CpDownloadManager", "Error checking existing file: ${e.message}")
            false
        }
    }

    /**
     * The downloads folder is created first; if that fails no request is queued.
     */
    fun enqueueDownload(context: Context, url: String, fileName: String) {
        if (!canUseStorage(StorageLocation.Downloads(context))) {
            showFailedToast(context)
            return
        }

        try {
            val downloadUri = Uri.parse(url)
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(downloadUri).apply {
                setTitle(context.getString(com.draw.vj.R.string.app_name))
                setDescription(context.getString(R.string.downloading_file))
                // The destination is relative to the public Downloads folder and matches the
                // downloads location of getStorageFile when scoped storage is enabled, which is
                // how openExistingFile later finds this file.
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "Edutrail/downloads/$fileName"
                )
                // The notification stays visible while the download runs and after it completes.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            }

            val downloadId = downloadManager.enqueue(request)
            if (downloadId == -1L) showFailedToast(context)
        } catch (e: Exception) {
            Log.e("CpDownloadManager", "Error starting download: ${e.message}")
            showFailedToast(context)
        }
    }


    fun showFailedToast(context: Context) {
        Toast.makeText(
            context,
            context.getString(R.string.error_download_failed),
            Toast.LENGTH_SHORT
        ).show()
    }


    /**
     * On R and later the saved name carries the minute of its download, so a file whose name
     * differs from the one computed now only in that stamp counts as downloaded too.
     */
    fun isAttachmentDownloaded(context: Context, attachment: Attachment): Boolean {
        // The same folder and name rules as downloadAttachment's media branch are used, so only
        // media attachments can be found this way.
        val file = getVideoFile(context, attachment)
        return (file != null && existsWithAnyStamp(file))
    }

    /**
     * Uses getBatchFile, the same name rule as downloadBatchFile, so a file saved there with an
     * older minute stamp still counts.
     */
    fun isBatchFileDownloaded(context: Context, attachment: Attachment, batchId: String): Boolean {
        val file = getBatchFile(context, attachment, batchId)
        return (file != null && existsWithAnyStamp(file))
    }

    /**
     * The name is split around a yyyy_MM_dd_HH_mm stamp, each piece is regex-escaped and the
     * pieces are joined back with the stamp pattern. So "notes_12_<stamp>.pdf" matches any sibling
     * named "notes_12_" plus any stamp plus ".pdf", while a name with no stamp must match exactly.
     */
    private fun existsWithAnyStamp(file: File): Boolean {
        val stamp = Regex("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}")
        val name = Regex(file.name.split(stamp).joinToString(stamp.pattern) { Regex.escape(it) })
        return file.exists() || file.parentFile?.list()?.any { name.matches(it) } == true
    }

    fun isAssignmentFileDownloaded(
        context: Context,
        attachment: Attachment,
        batchId: String,
        assignmentId: String,
        studentId: String
    ): Boolean {
        // Assignment names carry no minute stamp, so a plain exists check is enough.
        val file = getAssignmentFile(context, attachment, batchId, assignmentId, studentId)
        return (file != null && file.exists())
    }

    /**
     * Same naming as getCacheFile, but inside the app's private files folder.
     */
    fun getFilesDirFile(context: Context, attachment: Attachment): File {
        return File(
            context.filesDir,
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> buildTimestampedFileName(
                        attachment,
                        ""
                    )
                else -> buildFileName(attachment, "")
            }
        )
    }

    /**
     * Returns null, with no toast, when the course content folder cannot be created.
     */
    fun getVideoFile(context: Context, attachment: Attachment): File? {
        var file: File? = null
        if (canUseStorage(StorageLocation.CourseContent(context))) {
            val formattedFileName = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> buildTimestampedFileName(
                        attachment,
                        ""
                    )
                else -> buildFileName(attachment, "")
            }
            val fileName = formattedFileName.replace("mp4", "mp3")
            file = getStorageFile(StorageLocation.CourseContentFile(context, fileName))
        }
        return file
    }



    /**
     * Both helpers create the folder if needed and return null after showing a toast when that
     * fails.
     */
    fun getDownloadsPath(context: Context): String? {
        return getPathForLocation(StorageLocation.Downloads(context))
    }

    fun getDoodlingPath(context: Context): String? {
        return getPathForLocation(StorageLocation.Doodling(context))
    }

    /**
     * Creates the folder for the given location as a side effect, so pass a folder kind, not a
     * file kind.
     */
    fun getPathForLocation(location: StorageLocation): String? {
        return if (canUseStorage(location)) {
            getStorageFile(location).absolutePath
        } else {
            showErrorToast(location.context)
            null
        }
    }

    /**
     * The batch id is also the folder name under the root, and is passed to the name builders,
     * where the value "Free Study Material " with its trailing space selects a name that keeps the
     * URL's last segment.
     */
    fun getBatchFile(context: Context, attachment: Attachment, batchId: String): File? {
        var file: File? = null
        if (canUseStorage(StorageLocation.Batch(context, batchId))) {
            val formattedFileName = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> buildTimestampedFileName(
                    attachment,
                    batchId
                )
                else -> buildFileName(attachment, batchId)
            }
            val fileName = formattedFileName.replace("mp4", "mp3")
            file = getStorageFile(StorageLocation.BatchFile(context, batchId, fileName))// Save file inside the folder
        }
        return file
    }


    /**
     * The base is modifiedFileName when present, else fileName, without its last extension.
     * Example: "Chapter 1.pdf", URL ending "abc123.pdf" and id 42 give "Chapter 1_42.pdf". With no
     * id the _id value is used, and when both names are empty the URL's last segment is kept as it
     * is.
     */
    fun buildFileName(attachment: Attachment, batchId: String): String {
        var fileName =
            if (attachment.modifiedFileName != null) attachment.modifiedFileName else attachment.fileName
        var fileUrl = attachment.url.substring(attachment.url.lastIndexOf("/") + 1)
        if (!fileName.isNullOrEmpty()) {
            fileName = if (fileName.contains(".")) fileName.substring(0, fileName.lastIndexOf(".")) else fileName

            fileUrl = when {
                batchId == "Free Study Material " -> "${fileName}_${fileUrl}"
                // An id of -1 counts as no numeric id, so the string _id is tried next.
                attachment.id != -1 -> "${fileName}_${attachment.id}${getExtension(fileUrl)}"
                AttachmentUtils.isNotNullOrEmpty(attachment._id) -> "${fileName}_${attachment._id}${getExtension(fileUrl)}"
                else -> "$fileName${getExtension(fileUrl)}"
            }
        }
        return replaceInvalidChars(fileUrl)
    }

    /**
     * Same rules as buildFileName, but the id branches add the current minute, for example
     * "Chapter 1_42_<stamp>.pdf". Two calls in different minutes give different names, which is
     * why the existence checks use existsWithAnyStamp.
     */
    fun buildTimestampedFileName(attachment: Attachment, batchId: String): String {
        var fileName =
            if (attachment.modifiedFileName != null) attachment.modifiedFileName else attachment.fileName
        var fileUrl = attachment.url.substring(attachment.url.lastIndexOf("/") + 1)
        if (!fileName.isNullOrEmpty()) {
            fileName =
                if (fileName.contains(".")) fileName.substring(0, fileName.lastIndexOf(".")) else fileName
            // Minute precision in the device's default locale; the stamp pattern in
            // existsWithAnyStamp expects this exact layout.
            val currentDate =
                SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault()).format(Calendar.getInstance().time)

            fileUrl = when {
                batchId == "Free Study Material " -> "${fileName}_${fileUrl}"
                attachment.id != -1 -> "${fileName}_${attachment.id}_${currentDate}${getExtension(fileUrl)}"
                AttachmentUtils.isNotNullOrEmpty(attachment._id) -> "${fileName}_${attachment._id}_${currentDate}${getExtension(fileUrl)}"
                else -> "$fileName${getExtension(fileUrl)}"
            }
        }
        return replaceInvalidChars(fileUrl)
    }

    /**
     * Each of the characters | \ ? # * < " : > / ' becomes '-', so "a/b:c" turns into "a-b-c".
     */
    fun replaceInvalidChars(fileUrl: String): String {
        var fileUrl = fileUrl
        val invalidCharacters = "|\\?#*<\":>/'".toCharArray()
        for (element in invalidCharacters) {
            if (fileUrl.contains(element.toString())) {
                fileUrl = fileUrl.replace(element, '-')
            }
        }
        return fileUrl
    }




    fun showErrorToast(context: Context) {
        Toast.makeText(
            context,
            context.getString(R.string.error_download_failed),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The receipt is named by the URL's last segment as it stands, with no character replacement;
     * null comes back after a toast when the folder cannot be made.
     */
    fun getReceiptFile(context: Context, url: String): File? {
        var file: File? = null
        if (canUseStorage(StorageLocation.Receipts(context))) {
            val fileName = url.substring(url.lastIndexOf("/") + 1)
            file = getStorageFile(StorageLocation.ReceiptFile(context, fileName))
        } else {
            showErrorToast(context)
        }
        return file
    }

    /**
     * Used by openExistingFile; the folder is created if missing.
     */
    fun getDownloadFile(context: Context, fileName: String): File? {
        var file: File? = null
        if (canUseStorage(StorageLocation.Downloads(context))) {
            file = getStorageFile(StorageLocation.DownloadFile(context, fileName))
        }
        else {
            showErrorToast(context)
        }
        return file
    }


    /**
     * Callers must check that the result is a File, since it can also be null or Unit.
     */
    fun getDoodlingFile(context: Context, attachment: Attachment): Any? {
        var file: Any? = null
        if (canUseStorage(StorageLocation.Doodling(context))) {
            try {
                val fileName: String = attachment.url.substring(attachment.url.lastIndexOf("/") + 1)
                file = getStorageFile(StorageLocation.DoodlingFile(context, fileName))
            } catch (ignored: StringIndexOutOfBoundsException) {
                showErrorToast(context)
                file = Unit
            }
        } else {
            showErrorToast(context)
        }
        return file
    }

    /**
     * The relative path is chosen by location kind; the when has no else branch, so adding a
     * StorageLocation kind means adding a path here.
     */
    fun getStorageFile(location: StorageLocation): File {
        val path: String = when (location) {

            is StorageLocation.Receipts -> "Edutrail/Edutrail Receipts"
            is StorageLocation.Downloads -> "Edutrail/downloads"
            is StorageLocation.Posters -> "Edutrail/posters"
            is StorageLocation.Doodling -> "Edutrail/Edutrail Doodling"
            is StorageLocation.Batch -> "Edutrail/${location.batchId}"
            is StorageLocation.DownloadFile -> "Edutrail/downloads/${location.fileName}"
            is StorageLocation.ReceiptFile -> "Edutrail/Edutrail Receipts/${location.fileName}"
            is StorageLocation.DoodlingFile -> "Edutrail/Edutrail Doodling/${location.fileName}"
            is StorageLocation.BatchFile -> "Edutrail/${location.batchId}/${location.fileName}"
            is StorageLocation.MarketingVideo -> "Edutrail/Marketing Videos/${location.fileName}"
            is StorageLocation.Apk -> "Edutrail/apks/${location.versionName}"

            is StorageLocation.CourseContent -> "Edutrail/Courses Content"
            is StorageLocation.CourseContentFile -> "Edutrail/Courses Content/${location.fileName}"

            is StorageLocation.AssignmentFolder -> "Edutrail/${location.batchId}/${location.assignmentId}"
            is StorageLocation.AssignmentFile -> "Edutrail/${location.batchId}/${location.assignmentId}/${location.fileName}"

            is StorageLocation.VoiceMemos -> "Edutrail/Voice Memo(s)"
            is StorageLocation.VoiceMemoFile -> "Edutrail/Voice Memo(s)/${location.fileName}"
        }

        // With scoped storage every path sits under the public Downloads folder, otherwise
        // directly under the external storage root.
        return if (ScopedStorage.isEnabled()) {
            File("${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}${File.separator}$path")
        } else {
            File("${Environment.getExternalStorageDirectory()}/$path")
        }
    }


    /**
     * Returns whether the location's folder exists or could be created, making it on the way.
     */
    fun canUseStorage(location: StorageLocation): Boolean {
        return ensureDirectory(getStorageFile(location))
    }


    /**
     * True for a null-free path that already exists, even if it is a plain file, or that mkdirs
     * created in full.
     */
    fun ensureDirectory(dir: File?) = dir != null && (dir.exists() || dir.mkdirs())



    /**
     * The name gets a space and the current milliseconds, so repeated saves of the same poster do
     * not clash.
     */
    @Throws(IOException::class)
    fun saveBitmapAsPng(bitmap: Bitmap, context: Context, imageFileName: String) {
        val fileName = "$imageFileName ${System.currentTimeMillis()}.png"
        // On Q and later the image is inserted through MediaStore into the Downloads collection
        // under the same posters folder that getStorageFile names for scoped storage.
        val imageOutStream: OutputStream? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver?.let { resolver ->
                val contentValues = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, "image/png")
                    put(MediaStore.Downloads.RELATIVE_PATH, "Download/Edutrail/posters")
                }
                // A failed insert leaves the stream null, and then nothing is written and no
                // exception is thrown.
                val imageUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                imageUri?.let { resolver.openOutputStream(it) }
            }
        } else {
            // Before Q the posters folder is created and the file is written to it directly.
            val imagesDir = getStorageFile(StorageLocation.Posters(context))
            ensureDirectory(imagesDir)
            val image = File(imagesDir, fileName)
            FileOutputStream(image)
        }

        // use closes the stream after writing; PNG is lossless, so the quality value of 100 has no
        // effect.
        imageOutStream?.use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
    }

    /**
     * Example: with progress.a at 50 and progress.b at 200, percent is 50 * 100 / 200 = 25. The
     * listener is also given the attachment's id and url, so it can tell parallel downloads apart.
     */
    private fun reportProgress(
        fileDownloadListener: FileDownloadProgressListener,
        attachment: Attachment,
        progress: j_2
    ) {
        val percent = (progress.a * 100 / progress.b)
        Log.d("TAGGGG", "onProgressPR: ${progress.b}, ${progress.a}, $percent")
        fileDownloadListener.onProgress(
            attachment.id,
            attachment.url,
            progress.b,
            progress.a,
            percent.toInt()
        )
    }


    /**
     * Same target choice and guards as downloadAttachment, but it also registers reportProgress
     * for each progress update and reports errors with the attachment's id and url.
     */
    fun downloadAttachmentWithProgress(
        context: Context,
        attachment: Attachment,
        type: Int,
        fileDownloadListener: FileDownloadProgressListener
    ) {
        val file: File? = when {
            AttachmentUtils.isMediaType(type) -> {
                getVideoFile(context, attachment)
            }

            else -> {
                getCacheFile(context, attachment)
            }
        }

        if (file == null || Uri.parse(file.absolutePath).path == null) {
            fileDownloadListener.onError(
                attachment.id,
                attachment.url,
                context.getString(R.string.some_error_occurred_please_try_again)
            )
            return
        }

        val directoryPath: String? = if (!file.isDirectory) {
            file.parent
        } else {
            file.absolutePath
        }
        if (directoryPath != null) {
            g_2.b(attachment.url, directoryPath, file.name)
                .a()
                .C { progress: j_2 ->
                    reportProgress(
                        fileDownloadListener,
                        attachment,
                        progress
                    )
                }
                .H(
                    ProgressDownloadCallback(
                        type,
                        file,
                        context,
                        attachment,
                        fileDownloadListener
                    )
                )
        }
    }

    /**
     * The target comes from getBatchFile, so it lands in the batch folder under a name that may
     * carry the minute stamp.
     */
    fun downloadBatchFile(
        context: Context,
        attachment: Attachment,
        batchCode: String,
        fileDownloadListener: FileDownloadListener
    ) {
        val file: File? = getBatchFile(context, attachment, batchCode)
        if (file == null || Uri.parse(file.absolutePath).path == null) {
            fileDownloadListener.onError(context.getString(R.string.some_error_occurred_please_try_again))
            return
        }

        val directoryPath: String? = if (!file.isDirectory) {
            file.parent
        } else {
            file.absolutePath
        }

        if (directoryPath != null) {
            g_2.b(attachment.url, directoryPath, file.name)
                .a()
                .H(BatchDownloadCallback(fileDownloadListener, directoryPath, file))
        }
    }



    /**
     * assignmentId and studentId must both be non-null, because the !! below throws otherwise.
     */
    fun downloadAssignmentFile(
        context: Context,
        attachment: Attachment,
        batchCode: String,
        assignmentId: String?,
        studentId: String?,
        fileDownloadListener: FileDownloadListener
    ) {
        val file = getAssignmentFile(context, attachment, batchCode, assignmentId!!, studentId!!)
        if (file == null || Uri.parse(file.absolutePath).path == null) {
            fileDownloadListener.onError(context.getString(R.string.some_error_occurred_please_try_again))
            return
        }

        // The result is declared non-null here, so unlike the other download methods this one has
        // no null folder check before starting.
        val directoryPath: String = if (!file.isDirectory) {
            file.parent
        } else {
            file.absolutePath
        }

        g_2.b(attachment.url, directoryPath, file.name)
            .a()
            .H(AssignmentDownloadCallback(fileDownloadListener, file))
    }



    /**
     * Naming uses fileName only, never modifiedFileName, and adds no minute stamp. Example:
     * "essay.docx", id 7, student "s9" and a URL ending "x.docx" give "essay_7_s9.docx". With an
     * empty studentId the student part is left out, and an empty fileName keeps the URL's last
     * segment.
     */
    fun getAssignmentFile(
        context: Context,
        attachment: Attachment,
        batchId: String,
        assignmentId: String,
        studentId: String?
    ): File? {
        var file: File? = null
        if (canUseStorage(StorageLocation.AssignmentFolder(context, batchId, assignmentId))) {
             // Create a folder structure inside batchId
            val fileName = attachment.fileName
            var fileUrl = attachment.url.substring(attachment.url.lastIndexOf("/") + 1)

            if (!fileName.isNullOrEmpty()) {
                // The name is trimmed only to test for an extension, so leading and trailing
                // blanks stay in the saved name.
                fileUrl = if (getExtension(fileName.trim { it <= ' ' }).isEmpty()) {
                    if (studentId?.isNotEmpty() == true) {
                        "${fileName}_${attachment.id}_${studentId}${getExtension(fileUrl)}"
                    } else {
                        "${fileName}_${attachment.id}${getExtension(fileUrl)}"
                    }
                } else {
                    val baseName = fileName.substring(0, fileName.lastIndexOf("."))
                    if (studentId?.isNotEmpty() == true) {
                        "${baseName}_${attachment.id}_${studentId}${getExtension(fileUrl)}"
                    } else {
                        "${baseName}_${attachment.id}${getExtension(fileUrl)}"
                    }
                }
            }

            fileUrl = fileUrl.replace("mp4", "mp3")
            fileUrl = replaceInvalidChars(fileUrl)

            file = getStorageFile(StorageLocation.AssignmentFile(context, batchId, assignmentId, fileUrl))
        }
        return file
    }



    /**
     * A name with the current milliseconds gives each recording its own file; null comes back
     * after a toast when the folder cannot be made.
     */
    fun getVoiceMemoFile(context: Context): File? {
        var file: File? = null
        if (canUseStorage(StorageLocation.VoiceMemos(context))) {
            val fileName = "voice_${System.currentTimeMillis()}.m4a"
            file = getStorageFile(StorageLocation.VoiceMemoFile(context, fileName))
        } else {
            showErrorToast(context)
        }
        return file
    }

    /**
     * Takes everything from the last dot, dot included: "a.b.pdf" gives ".pdf" and "readme" gives
     * "".
     */
    fun getExtension(fileName: String): String {
        return if (fileName.lastIndexOf(".") == -1) {
            // No '.' means no extension
            ""
        } else {
            fileName.substring(fileName.lastIndexOf("."))
        }
    }


    /**
     * Only builds the path; unlike the other getters it does not create the apks folder.
     */
    fun getApkPath(context: Context, versionName: String): String {
        return getStorageFile(StorageLocation.Apk(context, versionName)).absolutePath
    }


}
