/*
 * Turns a Base64 SVG into a cached PNG poster, with bounded size and bounded cache. render checks
 * the cache key and decodes the payload through Base64, size, strict UTF-8 and XML checks. It then
 * picks a pixel size from the screen width and the SVG's own size, and hashes key, bytes and size
 * into a cache file name. On a hit it returns that PNG. Otherwise it returns an HTML page that
 * shows the SVG as a data URI, and save later writes the drawn bitmap to the same file through a
 * temp file and a rename. Each render and save prunes the shared cache directory.
 */
package com.image.reader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.system.Os
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import okio.Buffer
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

// SVG 预检：拒绝 DTD 与外部实体，只读取根元素的尺寸属性。
private fun parseSvgAttributes(text: String): SvgAttributes {
    // The plain text check runs before parsing, so a DOCTYPE anywhere in the text is rejected,
    // even inside a comment or CDATA, in any letter case.
    if (text.contains("<!DOCTYPE", ignoreCase = true) || text.contains("<!ENTITY", ignoreCase = true)) {
        throw SvgRenderException("svg_invalid_input", "SVG 不允许 DTD 或实体声明。")
    }
    val document = try {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isExpandEntityReferences = false
        }
        factory.newDocumentBuilder().apply {
            // 拒绝解析任何外部实体。
            setEntityResolver { _, _ -> throw SAXException("external entity blocked") }
        }.parse(InputSource(StringReader(text)))
    } catch (exception: Exception) {
        // Every parser failure maps to one svg_invalid_input code, and the cause is kept. This
        // includes the SAXException from the blocked entity resolver.
        throw SvgRenderException("svg_invalid_input", "SVG XML 结构无效。", exception)
    }

    val root = document.documentElement
    // Namespace-aware parsing fills localName, so a prefixed root such as svg:svg still matches.
    // nodeName is used only when localName is null.
    val rootName = root?.localName ?: root?.nodeName
    if (!"svg".equals(rootName, ignoreCase = true)) {
        throw SvgRenderException("svg_invalid_input", "SVG 根元素无效。")
    }
    // Missing attributes become null, so resolveIntrinsicSize treats them as absent and falls back
    // to the viewBox or the default size.
    fun attrValue(name: String): String? = if (root.hasAttribute(name)) root.getAttribute(name) else null
    return SvgAttributes(
        height = attrValue("height"),
        viewBox = attrValue("viewBox"),
        width = attrValue("width"),
    )
}

/**
 * Each step gates the next: the alphabet and length check, decoding, the byte limit, strict UTF-8,
 * then XML. The input is re-encoded, so unpadded input gains padding. For example, a 6-character
 * input decodes to 4 bytes and becomes 8 characters ending in "==".
 */
private fun decodeSvgPayload(base64: String): DecodedSvg {
    validateBase64(base64)
    val bytes = try {
        Base64.decode(base64, Base64.NO_WRAP)
    } catch (exception: IllegalArgumentException) {
        throw SvgRenderException("svg_invalid_input", "SVG Base64 输入无效。", exception)
    }
    validateSvgBytes(bytes)
    val text = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (exception: Exception) {
        throw SvgRenderException("svg_invalid_input", "SVG 不是有效的 UTF-8 文本。", exception)
    }
    return DecodedSvg(
        bytes = bytes,
        base64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
        attributes = parseSvgAttributes(text),
    )
}

private fun validateBase64(base64: String) {
    val length = base64.length
    // 1,398,104 is the encoded length of exactly 1 MiB: 4 × ceil(1,048,576 / 3). A remainder of 1
    // leaves 6 bits, which cannot form a byte.
    if (length == 0 || length > 1_398_104 || length % 4 == 1) {
        throw SvgRenderException("svg_invalid_input", "SVG Base64 输入无效。")
    }
    var padding = 0
    base64.forEachIndexed { index, character ->
        when (character) {
            in 'A'..'Z', in 'a'..'z', in '0'..'9', '+', '/' -> {
                if (padding != 0) {
                    throw SvgRenderException("svg_invalid_input", "SVG Base64 输入无效。")
                }
            }
            '=' -> {
                padding += 1
                // '=' is accepted only in the last two positions of a length that is a multiple of
                // 4. The padding counter then rejects any data character after it. "QQ==" passes;
                // "Q=Q=" fails at index 1.
                if (padding > 2 || index < base64.length - 2 || base64.length % 4 != 0) {
                    throw SvgRenderException("svg_invalid_input", "SVG Base64 输入无效。")
                }
            }
            else -> throw SvgRenderException("svg_invalid_input", "SVG Base64 输入无效。")
        }
    }
}

/**
 * The same 1 MiB bound is implied by validateBase64's length cap and enforced by
 * readSvgBytesWithinLimit.
 */
fun validateSvgBytes(bytes: ByteArray) {
    if (bytes.isEmpty()) {
        throw SvgRenderException("svg_invalid_input", "SVG 内容为空。")
    }
    if (bytes.size > 1_048_576) {
        throw SvgRenderException("svg_too_large", "SVG 超过 1 MiB 解码上限。")
    }
}

fun validateCacheKey(cacheKey: String) {
    // 文件名只使用哈希，因此缓存键只拦截控制字符和调用方误设值。
    val valid = cacheKey.isNotBlank() && cacheKey.length <= MAX_CACHE_KEY_LENGTH && cacheKey.none {
        // Only C0 controls and DEL are rejected. Since NUL is excluded, the zero separator in
        // computeCacheFileName cannot occur inside a key.
        it < ' ' || it == '\u007F'
    }
    if (!valid) throw SvgRenderException("svg_invalid_cache_key", "SVG 缓存标识无效。")
}

// 读取完整内容；超过 1 MiB 时返回 null。
fun readSvgBytesWithinLimit(source: okio.Source): ByteArray? {
    val buffer = Buffer()
    var total = 0L
    // Each request is capped at 1,048,577 − total, so at most one byte past the limit is read. At
    // exactly 1,048,576 bytes the next request is for 1 byte: EOF returns the data, and another
    // byte ends the loop with null.
    while (total <= 1_048_576L) {
        val read = source.read(buffer, min(8192L, 1_048_577L - total))
        if (read == -1L) return buffer.readByteArray()
        total += read
    }
    return null
}

/**
 * toLong truncates toward zero and turns NaN into 0. So 2.9 gives 2, NaN or −5 gives 1, and
 * 20000.0 gives 10000.
 */
fun toClampedLong(value: Double): Long = value.toLong().coerceIn(1L, 10_000L)

fun isUnderEntryLimit(includeOne: Boolean, count: Int): Boolean {
    require(count >= 0)
    // The bound is strict and matches selectEvictions' default of 32. For example, count 31 with
    // includeOne true gives 32, which is false.
    return count + (if (includeOne) 1 else 0) < 32
}

fun matchesErrorUrl(url: String?, errorUrl: String, active: Boolean): Boolean =
    active && url != null && url == errorUrl

private fun isSvgMimeType(contentType: String?): Boolean {
    // Parameters after ';', surrounding spaces and letter case are ignored, so "Image/SVG+XML;
    // charset=utf-8" matches.
    val mimeType = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.US)
    return mimeType == "image/svg+xml" || mimeType == "application/svg+xml"
}

/**
 * Example: screen width 1080 with an intrinsic 100×200 gives ratio 2 and 1080×2160 (2,332,800
 * pixels), so scale stays 1. Width 4096 at ratio 1 gives 16,777,216 pixels, so totalLimit is 0.5
 * and the result is 2048×2048. An unresolved size uses 300×150, which is ratio 0.5.
 */
private fun computeTargetSize(widthPixels: Int, attributes: SvgAttributes): PixelSize {
    val intrinsic = resolveIntrinsicSize(attributes) ?: SvgSize(300.0, 150.0)
    val ratio = (intrinsic.height / intrinsic.width).coerceIn(MIN_ASPECT_RATIO, MAX_ASPECT_RATIO)
    var width = widthPixels.coerceIn(1, MAX_SIDE_PX).toDouble()
    var height = width * ratio
    val edgeLimit = MAX_SIDE_PX / maxOf(width, height)
    val totalLimit = sqrt(MAX_PIXELS / (width * height))
    val scale = minOf(1.0, edgeLimit, totalLimit)
    width *= scale
    height *= scale

    var targetWidth = width.roundToInt().coerceIn(1, MAX_SIDE_PX)
    var targetHeight = height.roundToInt().coerceIn(1, MAX_SIDE_PX)
    // 取整后面积仍可能超限，再按比例收缩。
    val area = targetWidth.toLong() * targetHeight.toLong()
    if (area > MAX_PIXELS) {
        val adjustment = sqrt(MAX_PIXELS.toDouble() / area.toDouble())
        // toInt floors positive values, so the new product is at most w·h·adjustment², which
        // equals MAX_PIXELS.
        targetWidth = (targetWidth * adjustment).toInt().coerceAtLeast(1)
        targetHeight = (targetHeight * adjustment).toInt().coerceAtLeast(1)
    }
    return PixelSize(targetWidth, targetHeight)
}

/**
 * The zero byte separates key from content, so "ab"+"c…" and "a"+"bc…" hash differently. Width and
 * height go in as 4-byte big-endian ints. The name is 64 hex characters plus ".png".
 */
fun computeCacheFileName(cacheKey: String, svgBytes: ByteArray, dimensions: PixelSize): String {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update("wz-svg-poster-v1".toByteArray(Charsets.UTF_8))
    digest.update(cacheKey.toByteArray(Charsets.UTF_8))
    digest.update(0)
    digest.update(svgBytes)
    digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(dimensions.width).array())
    digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(dimensions.height).array())
    return digest.digest().joinToString("", postfix = ".png") { byte ->
        "%02x".format(Locale.US, byte.toInt() and 0xFF)
    }
}

private fun renderPosterInternal(request: PosterRequest): PosterResult {
    validateCacheKey(request.cacheKey)
    val decoded = decodeSvgPayload(request.base64)
    val dimensions = computeTargetSize(request.context.resources.displayMetrics.widthPixels, decoded.attributes)
    // When the SVG has no usable size, the target pixel size stands in for it, whereas
    // computeTargetSize uses 300×150 for its ratio.
    val intrinsic = resolveIntrinsicSize(decoded.attributes) ?: SvgSize(dimensions.width.toDouble(), dimensions.height.toDouble())
    val cacheDirectory = File(request.context.cacheDir, CACHE_DIRECTORY).also { directory ->
        if (!directory.exists() && !directory.mkdirs()) {
            throw SvgRenderException("svg_cache_failed", "无法创建 SVG 海报缓存目录。")
        }
        if (!directory.isDirectory) throw SvgRenderException("svg_cache_failed", "SVG 海报缓存路径无效。")
    }
    pruneCache(cacheDirectory, keepName = null)

    val cacheFile = File(cacheDirectory, computeCacheFileName(request.cacheKey, decoded.bytes, dimensions))
    if (isReusableCachedPng(cacheFile, dimensions)) {
        // Touching the file makes it the newest entry, and keepName also shields it from this
        // prune.
        cacheFile.setLastModified(System.currentTimeMillis())
        pruneCache(cacheDirectory, keepName = cacheFile.name)
        // A hit returns an empty HTML string and the flag true.
        return PosterResult(dimensions, intrinsic, cacheFile, "", true)
    }
    // A file that fails the check, by type, dimensions or byte size, is removed so save writes a
    // fresh one.
    if (cacheFile.exists()) cacheFile.delete()

    return PosterResult(dimensions, intrinsic, cacheFile, buildHtmlWrapper(decoded.base64, dimensions.width, dimensions.height), false)
}

private fun pruneCache(directory: File, keepName: String?) {
    val files = directory.listFiles()?.toList().orEmpty()
    // Leftover temp files from writePngAtomically are removed here. Only .png files count toward
    // the limits.
    files.filter { it.isFile && it.name.endsWith(".tmp") }.forEach { it.delete() }
    val pngFiles = files.filter { it.isFile && it.name.endsWith(".png") }
    val cacheEntries = pngFiles.map {
        CacheEntry(name = it.name, length = it.length(), lastModified = it.lastModified())
    }
    val evictedNames = selectEvictions(cacheEntries, keepName)
    pngFiles.filter { it.name in evictedNames }.forEach { it.delete() }
}

// 保留 keepName 对应的条目，其余按最近修改时间优先保留，直到数量或总大小超限。
fun selectEvictions(
    entries: List<CacheEntry>,
    keepName: String?,
    maxEntries: Int = 32,
    maxBytes: Long = MAX_SNAPSHOT_BYTES,
): Set<String> {
    // The keepName entry is always kept, even over the limits. The others go newest first, ties by
    // name. Each is kept only if both the count and the byte total still fit, so a later smaller
    // file can stay. Example: with maxBytes 10 and sizes 6, 6, 3, the first 6 and the 3 are kept.
    // Negative lengths count as 0.
    require(maxEntries >= 0 && maxBytes >= 0L)
    val kept = entries.filter { it.name == keepName }
    var keptCount = kept.size
    var keptBytes = 0L
    for (entry in kept) {
        keptBytes += entry.length.coerceAtLeast(0L)
    }
    val evicted = LinkedHashSet<String>()
    val candidates = entries.asSequence()
        .filter { it.name != keepName }
        .sortedWith(compareByDescending<CacheEntry> { it.lastModified }.thenBy { it.name })
    for (entry in candidates) {
        val length = entry.length.coerceAtLeast(0L)
        if (keptCount < maxEntries) {
            val total = length + keptBytes
            if (total <= maxBytes) {
                keptCount++
                keptBytes = total
                continue
            }
        }
        evicted.add(entry.name)
    }
    return evicted
}

private fun isReusableCachedPng(file: File, dimensions: PixelSize): Boolean {
    if (!file.isFile || file.length() <= 0L || file.length() > MAX_SNAPSHOT_BYTES) return false
    // Bounds-only decoding reads the header for type and size without allocating pixels.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, options)
    return "image/png".equals(options.outMimeType, ignoreCase = true) &&
        matchesDimensions(options.outWidth, options.outHeight, dimensions)
}

/**
 * Besides equality, the bounds are checked again, so an out-of-range expected size never matches.
 */
fun matchesDimensions(width: Int, height: Int, expected: PixelSize): Boolean =
    width == expected.width && height == expected.height &&
        width in 1..MAX_SIDE_PX && height in 1..MAX_SIDE_PX &&
        width.toLong() * height.toLong() <= MAX_PIXELS

private fun writePngAtomically(bitmap: Bitmap, file: File) {
    // The temp file sits in the same directory, so the rename stays on one filesystem, and its
    // .tmp suffix lets pruneCache clean up leftovers.
    val tempFile = File(file.parentFile, ".${file.nameWithoutExtension}.tmp")
    if (tempFile.exists()) tempFile.delete()
    try {
        FileOutputStream(tempFile).use { stream ->
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                throw SvgRenderException("svg_render_failed", "SVG 海报 PNG 编码失败。")
            }
            stream.flush()
            // Syncing before the rename makes sure the data reaches storage before the new name
            // points at it.
            stream.fd.sync()
        }
        // 写入完成后原子替换目标文件。
        Os.rename(tempFile.absolutePath, file.absolutePath)
        file.setLastModified(System.currentTimeMillis())
        pruneCache(file.parentFile!!, keepName = file.name)
    } finally {
        // After a successful rename the temp path no longer exists, so this delete only matters
        // when compress, sync or rename throws.
        tempFile.delete()
    }
}

private fun resolveIntrinsicSize(attributes: SvgAttributes): SvgSize? {
    val widthFromAttribute = parseLength(attributes.width)
    val heightFromAttribute = parseLength(attributes.height)
    val viewBox = parseViewBox(attributes.viewBox)
    // The order is: both lengths; width plus the viewBox ratio; height plus the viewBox ratio; the
    // viewBox alone. For example, width="200" with viewBox="0 0 400 100" gives 200×50.
    val resolved = when {
        widthFromAttribute != null && heightFromAttribute != null -> Pair(widthFromAttribute, heightFromAttribute)
        widthFromAttribute != null && viewBox != null -> Pair(widthFromAttribute, widthFromAttribute * viewBox.second / viewBox.first)
        heightFromAttribute != null && viewBox != null -> Pair(heightFromAttribute * viewBox.first / viewBox.second, heightFromAttribute)
        viewBox != null -> viewBox
        else -> null
    } ?: return null
    val width = positiveFiniteOrNull(resolved.first) ?: return null
    val height = positiveFiniteOrNull(resolved.second) ?: return null
    return SvgSize(width, height)
}

private fun parseLength(value: String?): Double? {
    // Only an unsigned decimal with an optional exponent and unit letters or % is accepted. Units
    // use 96 px per inch, so "72pt", "1in" and "25.4mm" each give 96. % and other units return
    // null.
    val match = Regex("""^\s*([+]?(?:\d+(?:\.\d*)?|\.\d+)(?:[eE][+-]?\d+)?)\s*([a-zA-Z%]*)\s*$""")
        .matchEntire(value ?: return null) ?: return null
    val number = positiveFiniteOrNull(match.groupValues[1].toDoubleOrNull()) ?: return null
    val pixels = when (match.groupValues[2].lowercase(Locale.US)) {
        "", "px" -> number
        "pt" -> number * 96.0 / 72.0
        "pc" -> number * 16.0
        "in" -> number * 96.0
        "cm" -> number * 96.0 / 2.54
        "mm" -> number * 96.0 / 25.4
        "q" -> number * 96.0 / 101.6
        else -> return null
    }
    return positiveFiniteOrNull(pixels)
}

private fun parseViewBox(value: String?): Pair<Double, Double>? {
    // Separators are whitespace or commas, and tokens that are not numbers are dropped. Only the
    // last two of four values, the width and height, are used.
    val parts = value?.split(Regex("[\\s,]+"))?.filter { it.isNotEmpty() }?.mapNotNull { it.toDoubleOrNull() }
        ?: return null
    if (parts.size != 4) return null
    val width = positiveFiniteOrNull(parts[2]) ?: return null
    val height = positiveFiniteOrNull(parts[3]) ?: return null
    return Pair(width, height)
}

private fun positiveFiniteOrNull(value: Double?): Double? = value?.takeIf { it.isFinite() && it > 0.0 }

fun buildHtmlWrapper(svgBase64: String, width: Int, height: Int): String {
    validateBase64(svgBase64)
    // The alphabet check leaves no quote or angle bracket in the data URI. The CSP allows only
    // data: images and inline style, with no script or network.
    require(width in 1..MAX_SIDE_PX && height in 1..MAX_SIDE_PX && width.toLong() * height.toLong() <= MAX_PIXELS)
    return """<!doctype html>
<html>
<head>
  <meta charset="utf-8">
  <meta http-equiv="Content-Security-Policy" content="default-src 'none'; img-src data:; style-src 'unsafe-inline'; script-src 'none'; connect-src 'none'; font-src 'none'; media-src 'none'; object-src 'none'; frame-src 'none'; child-src 'none'; worker-src 'none'; manifest-src 'none'; base-uri 'none'; form-action 'none'; navigate-to 'none'">
  <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
  <style>html,body{margin:0;padding:0;width:100%;height:100%;overflow:hidden;background:transparent}img{display:block;width:100%;height:100%;object-fit:contain}</style>
</head>
<body><img alt="" width="$width" height="$height" src="data:image/svg+xml;base64,$svgBase64"></body>
</html>"""
}

private const val CACHE_DIRECTORY = "svg-posters"

private const val MAX_CACHE_KEY_LENGTH = 512

private const val MAX_SIDE_PX = 4096

/**
 * This is 2048 × 2048 pixels.
 */
private const val MAX_PIXELS = 4_194_304L

private const val MAX_SNAPSHOT_BYTES = 64L * 1_048_576L

/**
 * The ratio bounds mirror MAX_SIDE_PX, so the shorter side can be as small as 1/4096 of the
 * longer.
 */
private const val MIN_ASPECT_RATIO = 1.0 / 4096.0

private const val MAX_ASPECT_RATIO = 4096.0

/**
 * The start of a poster: render, then the app's WebView draws result.html at result.dimensions,
 * then save with the bitmap it drew.
 */
object SvgPoster {
    fun render(request: PosterRequest): PosterResult = renderPosterInternal(request)

    /**
     * The bitmap goes to the file render named, so a later render with the same key, bytes and
     * size finds it.
     */
    fun save(bitmap: Bitmap, result: PosterResult) = writePngAtomically(bitmap, result.cacheFile)

    fun isSvg(contentType: String?): Boolean = isSvgMimeType(contentType)
}
