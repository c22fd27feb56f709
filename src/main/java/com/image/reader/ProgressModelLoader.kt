/*
 * Glide model loader that downloads a ProgressImageModel's url through an OkHttp Call.Factory and
 * reports progress for it. buildLoadData keys each load by model.url. It gives HttpStreamFetcher a
 * lambda that wraps a response body in ProgressResponseBody, whose byte counts are passed,
 * together with the model, to notifyProgress.
 */
package com.image.reader

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import okhttp3.Call
import okhttp3.ResponseBody

import java.io.InputStream

import model.ProgressImageModel
import network.ProgressResponseBody

class ProgressModelLoader(
    private val callFactory: Call.Factory,
    // By default, progress goes to the listener carried by the model itself.
    private val notifyProgress: (ProgressImageModel, Long, Long, Boolean) -> Unit = { model, bytesRead, totalBytes, done ->
        model.progressListener?.onProgress(bytesRead, totalBytes, done)
    },
) : ModelLoader<ProgressImageModel, InputStream> {
    // Accepts every model; no URL check happens here.
    override fun handles(model: ProgressImageModel): Boolean = true

    override fun buildLoadData(
        model: ProgressImageModel,
        width: Int,
        height: Int,
        options: Options,
    ): ModelLoader.LoadData<InputStream>? =
        ModelLoader.LoadData(
            model.url,
            HttpStreamFetcher(callFactory, model.url) { body -> wrapBody(model, body) },
        )

    private fun wrapBody(model: ProgressImageModel, body: ResponseBody): ResponseBody = ProgressResponseBody(body) { bytesRead, totalBytes, done ->
        notifyProgress(model, bytesRead, totalBytes, done)
    }

    class Factory(
        private val callFactory: Call.Factory,
    ) : ModelLoaderFactory<ProgressImageModel, InputStream> {
        /**
         * Builds a fresh loader on each call with the default notifier, so progress goes to
         * model.progressListener and is dropped when that listener is null.
         */
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<ProgressImageModel, InputStream> = ProgressModelLoader(callFactory)

        override fun teardown() = Unit
    }
}
