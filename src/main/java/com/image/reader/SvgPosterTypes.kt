package com.image.reader

import android.content.Context
import java.io.File

/**
 * code is one of svg_invalid_input, svg_too_large, svg_invalid_cache_key, svg_cache_failed and
 * svg_render_failed, for the caller to act on.
 */
class SvgRenderException(
    val code: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)

data class SvgAttributes(
    val height: String?,
    val viewBox: String?,
    val width: String?,
)

class DecodedSvg(
    val bytes: ByteArray,
    val base64: String,
    val attributes: SvgAttributes,
)

data class PixelSize(
    val width: Int,
    val height: Int,
)

data class SvgSize(
    val width: Double,
    val height: Double,
)

data class CacheEntry(
    val name: String,
    val length: Long,
    val lastModified: Long,
)

class PosterRequest(
    val context: Context,
    val cacheKey: String,
    val base64: String,
)

/**
 * html is for the app's WebView to draw at dimensions; it is empty when reused is true, and the
 * PNG at cacheFile stands ready.
 */
data class PosterResult(
    val dimensions: PixelSize,
    val intrinsic: SvgSize,
    val cacheFile: File,
    val html: String,
    val reused: Boolean,
)
