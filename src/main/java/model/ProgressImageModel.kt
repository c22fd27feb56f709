package model

import com.bumptech.glide.load.model.GlideUrl

/**
 * A Glide model: url is both the cache key and what is fetched, and progressListener, when set,
 * hears the download's progress.
 */
data class ProgressImageModel(
    val url: GlideUrl,
    val progressListener: ProgressListener? = null,
)

fun interface ProgressListener {
    fun onProgress(bytesRead: Long, totalBytes: Long, done: Boolean)
}
