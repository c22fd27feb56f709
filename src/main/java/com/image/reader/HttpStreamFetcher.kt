/*
 * Downloads a Glide URL with OkHttp and hands Glide an input stream over the response body, after
 * passing the body through wrapBody. loadData builds the request, runs the call synchronously and
 * reports either the stream or a failure to the callback. cancel stops the stored call, and
 * cleanup closes the kept body.
 */
package com.image.reader

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import okhttp3.Call
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.IOException
import java.io.InputStream

/**
 * Fetches url, with its headers, through callFactory, and hands Glide the stream of the body that
 * wrapBody returns.
 */
class HttpStreamFetcher(
    private val callFactory: Call.Factory,
    private val url: GlideUrl,
    private val wrapBody: (ResponseBody) -> ResponseBody,
) : DataFetcher<InputStream> {
    /**
     * loadData writes this and cancel reads it, possibly from another thread, so volatile makes
     * the write visible there.
     */
    @Volatile
    private var call: Call? = null
    private var body: ResponseBody? = null

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        val request = Request.Builder().url(url.toStringUrl())
        url.headers.forEach { (name, value) -> request.addHeader(name, value) }
        try {
            val response = callFactory.newCall(request.build()).also { call = it }.execute()
            if (!response.isSuccessful) {
                // A failed response passes no body on, so it is closed here, and Glide gets an
                // HttpException carrying the status code, such as 404.
                response.close()
                callback.onLoadFailed(HttpException(response.message, response.code))
                return
            }
            // The wrapped body is kept so that cleanup can close it once Glide is done with the
            // stream.
            body = wrapBody(response.body!!).also { callback.onDataReady(it.byteStream()) }
        } catch (exception: IOException) {
            callback.onLoadFailed(exception)
        }
    }

    override fun cleanup() {
        body?.close()
    }

    override fun cancel() {
        call?.cancel()
    }

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    override fun getDataSource(): DataSource = DataSource.REMOTE
}
