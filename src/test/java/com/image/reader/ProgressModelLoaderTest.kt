/*
 * Tests ProgressModelLoader against a MockWebServer under Robolectric with native graphics. A real
 * Glide load of a PNG reports progress to the model's listener and decodes the image. An HTTP 404
 * surfaces as Glide's HttpException. A loader given its own progress callback gets the model with
 * each report, instead of calling the model's listener. tearDown resets Glide and stops the
 * server, so registrations and queued responses do not carry over between tests.
 */
package com.image.reader

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import model.ProgressImageModel
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgressModelLoaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val client = OkHttpClient()

    @After
    fun tearDown() {
        Glide.tearDown()
        server.shutdown()
    }

    private fun registerLoader() {
        // prepend places this factory ahead of Glide's built-in loaders for ProgressImageModel to
        // InputStream, so it is the one chosen.
        Glide.get(context).registry.prepend(ProgressImageModel::class.java, InputStream::class.java, ProgressModelLoader.Factory(client))
    }

    /** Waits for the request off the main thread, which idles meanwhile to deliver Glide's results. */
    private fun <T> await(future: Future<T>): T {
        // The 20-second bound turns a hung load into a failure instead of a test that never ends.
        val waiting = Executors.newSingleThreadExecutor().submit<T> { future.get(20, TimeUnit.SECONDS) }
        // The main looper is advanced 10 ms at a time until the waiting thread has finished.
        while (!waiting.isDone) shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        // A failed load comes back as an ExecutionException whose cause is the original future's
        // own ExecutionException.
        return waiting.get()
    }

    @Test
    fun glideLoadsTheImageWhileTheModelHearsTheProgress() {
        // A small 4 by 3 solid-red bitmap gives a PNG whose decoded result can be checked pixel by
        // pixel.
        val image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Only one response is queued, so the bitmap load has to be served from what downloadOnly
        // already stored.
        server.enqueue(MockResponse().setBody(Buffer().write(png)))
        registerLoader()
        val reports = Collections.synchronizedList(mutableListOf<Triple<Long, Long, Boolean>>())
        // The trailing lambda is the ProgressListener. Reports arrive on Glide's worker threads,
        // so the list is synchronized.
        val model = ProgressImageModel(GlideUrl(server.url("/a.png").toString())) { read, total, done -> reports += Triple(read, total, done) }

        val file = await(Glide.with(context).downloadOnly().load(model).submit())
        val bitmap = await(Glide.with(context).asBitmap().load(model).submit())

        assertEquals(png.size.toLong(), file.length())
        // The last report must show every byte read, against a total equal to the PNG's size, with
        // done set.
        assertEquals(Triple(png.size.toLong(), png.size.toLong(), true), reports.last())
        // Bytes read never decrease from one report to the next.
        assertEquals(reports.map { it.first }.sorted(), reports.map { it.first })
        assertEquals(listOf(4, 3, Color.RED), listOf(bitmap.width, bitmap.height, bitmap.getPixel(1, 1)))
    }

    @Test
    fun anHttpErrorFailsTheLoad() {
        server.enqueue(MockResponse().setResponseCode(404))
        registerLoader()
        val model = ProgressImageModel(GlideUrl(server.url("/missing.png").toString()))

        val error = assertThrows(ExecutionException::class.java) { await(Glide.with(context).downloadOnly().load(model).submit()) }

        // The outer exception comes from await, its cause from Glide's future, and that cause's
        // cause is the GlideException.
        val glideException = error.cause!!.cause as GlideException
        // A single root cause shows that the 404 reached Glide only as the fetcher's
        // HttpException.
        assertEquals(404, (glideException.rootCauses.single() as HttpException).statusCode)
    }

    @Test
    fun aLoaderWithItsOwnNotifyProgressGetsTheModelWithEachReport() {
        server.enqueue(MockResponse().setBody("0123456789"))
        // The model's own listener throws, so the test fails if the loader ever calls it while it
        // has a callback of its own.
        val model = ProgressImageModel(GlideUrl(server.url("/b").toString())) { _, _, _ -> throw AssertionError("model's listener") }
        val reports = mutableListOf<Pair<ProgressImageModel, Boolean>>()
        // The loader's callback receives the model first, then bytes read, the total and done.
        val loader = ProgressModelLoader(client) { reported, _, _, done -> reports += reported to done }
        var body = ""

        // The fetcher runs on the test thread and the call is synchronous, so loadData returns
        // only after onDataReady has read the whole body.
        loader.buildLoadData(model, 1, 1, Options())!!.fetcher.loadData(Priority.NORMAL, object : DataFetcher.DataCallback<InputStream> {
            override fun onDataReady(data: InputStream?) {
                body = data!!.reader().readText()
            }

            // A failure is rethrown so that it fails the test.
            override fun onLoadFailed(e: Exception) = throw e
        })

        assertEquals("0123456789", body)
        // === checks that the very same model instance is passed, not an equal copy.
        assertTrue(reports.all { it.first === model })
        assertEquals(true, reports.last().second)
    }
}
