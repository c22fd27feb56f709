/*
 * Exercises SvgPoster under Robolectric with native graphics. A first render sizes the poster from
 * the screen width and the SVG's aspect ratio, and returns HTML. Saving a bitmap lets the next
 * render reuse the PNG on disk, and bad input fails with its SvgRenderException code. The tests
 * also cover the content-type check, the 1 MiB byte limit and the entries selectEvictions picks.
 */
package com.image.reader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SvgPosterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A width of 200 with a 100 by 50 viewBox gives an intrinsic size of 200 by 100, a ratio of 2
     * to 1.
     */
    private val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="200" viewBox="0 0 100 50"/>"""
    private val request = PosterRequest(context, "poster-1", base64(svg.toByteArray()))

    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun codeOf(block: () -> Unit): String = assertThrows(SvgRenderException::class.java, block).code

    @Test
    fun renderSizesThePosterByTheScreenWidthAndTheSvgRatio() {
        val result = SvgPoster.render(request)

        val width = context.resources.displayMetrics.widthPixels
        // The 2 to 1 ratio makes the poster's height the screen width divided by 2 in integers.
        assertEquals(PixelSize(width, width / 2), result.dimensions)
        assertEquals(SvgSize(200.0, 100.0), result.intrinsic)
        // The cache file name depends on the key, the SVG bytes and the pixel size.
        assertEquals(computeCacheFileName("poster-1", svg.toByteArray(), result.dimensions), result.cacheFile.name)
        assertFalse(result.reused)
        assertTrue(result.html.contains("src=\"data:image/svg+xml;base64,${request.base64}\""))
    }

    @Test
    fun aSavedPosterIsReusedByTheNextRender() {
        val first = SvgPoster.render(request)
        // A blank bitmap of the poster's size is enough for save to write the PNG.
        SvgPoster.save(Bitmap.createBitmap(first.dimensions.width, first.dimensions.height, Bitmap.Config.ARGB_8888), first)

        val second = SvgPoster.render(request)

        assertTrue(second.reused)
        assertEquals("", second.html)
        // The cache directory holds just that file, with no other entry beside it.
        assertEquals(listOf(first.cacheFile.name), first.cacheFile.parentFile!!.list()!!.toList())
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(second.cacheFile.path, bounds)
        assertEquals(listOf("image/png", first.dimensions.width, first.dimensions.height), listOf(bounds.outMimeType, bounds.outWidth, bounds.outHeight))
    }

    @Test
    fun svgResponsesAreRecognisedAndReadWithinOneMiB() {
        assertTrue(SvgPoster.isSvg("Image/SVG+XML; charset=utf-8"))
        assertTrue(SvgPoster.isSvg("application/svg+xml"))
        assertFalse(SvgPoster.isSvg("image/png"))
        // Exactly 1,048,576 bytes is accepted. One byte more makes readSvgBytesWithinLimit return
        // null and validateSvgBytes throw svg_too_large.
        assertEquals(1_048_576, readSvgBytesWithinLimit(Buffer().write(ByteArray(1_048_576)))!!.size)
        assertNull(readSvgBytesWithinLimit(Buffer().write(ByteArray(1_048_577))))
        assertEquals("svg_invalid_input", codeOf { validateSvgBytes(ByteArray(0)) })
        assertEquals("svg_too_large", codeOf { validateSvgBytes(ByteArray(1_048_577)) })
    }

    @Test
    fun badInputFailsWithItsCode() {
        fun render(cacheKey: String, base64: String) = SvgPoster.render(PosterRequest(context, cacheKey, base64))
        // Input that is not valid Base64, because of its trailing "!", fails with the same code as
        // bad SVG.
        assertEquals("svg_invalid_input", codeOf { render("k", "PHN2Zy8+!") })
        // A DOCTYPE is refused whether bare or with an internal entity declaration, and a root
        // other than svg is refused too.
        assertEquals("svg_invalid_input", codeOf { render("k", base64("<!DOCTYPE svg><svg/>".toByteArray())) })
        val declaredDtd = "<?xml version=\"1.0\"?>\n<!DOCTYPE svg [<!ENTITY w \"200\">]><svg xmlns=\"http://www.w3.org/2000/svg\" width=\"&w;\" height=\"100\"/>"
        assertEquals("svg_invalid_input", codeOf { render("k", base64(declaredDtd.toByteArray())) })
        assertEquals("svg_invalid_input", codeOf { render("k", base64("<html/>".toByteArray())) })
        assertEquals("svg_too_large", codeOf { render("k", base64(ByteArray(1_048_577))) })
        // A newline in the cache key fails with a code of its own.
        assertEquals("svg_invalid_cache_key", codeOf { render("a\nb", request.base64) })
    }

    @Test
    fun selectEvictionsKeepsKeepNameAndTheNewestWithinTheLimits() {
        // keep is the protected name. The rest, newest first by lastModified, are new at 3, mid at
        // 2 and old at 1.
        val entries = listOf(CacheEntry("keep", 50, 0), CacheEntry("new", 40, 3), CacheEntry("mid", 30, 2), CacheEntry("old", 10, 1))

        // With at most 2 entries, keep and the newest entry, new, stay, and the two older ones are
        // evicted.
        assertEquals(setOf("mid", "old"), selectEvictions(entries, "keep", maxEntries = 2, maxBytes = 1_000))
        // Going newest first from keep's 50 bytes, new would bring the total to 90 and is evicted,
        // mid fits at 80, and old would reach 90. An entry that does not fit does not stop older
        // ones from being kept.
        assertEquals(setOf("new", "old"), selectEvictions(entries, "keep", maxEntries = 10, maxBytes = 85))
    }
}
