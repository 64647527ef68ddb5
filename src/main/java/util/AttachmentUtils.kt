package util

object AttachmentUtils {
    const val TYPE_VIDEO = 1
    const val TYPE_AUDIO = 2

    /** Audio and video attachments are kept with the course content, not in the cache. */
    fun isMediaType(type: Int): Boolean = type == TYPE_VIDEO || type == TYPE_AUDIO

    fun isNotNullOrEmpty(value: String?): Boolean = !value.isNullOrEmpty()
}
