package com.image.reader

import Od.E_2
import Od.e_2
import Q3.h_2
import W3.n_2
import W3.o_2
import W3.r_2

import java.io.InputStream

import model.ProgressImageModel
import network.ProgressResponseBody

class ProgressModelLoader(
    private val callFactory: e_2.a_2,
    // By default, progress goes to the listener carried by the model itself.
    private val notifyProgress: (ProgressImageModel, Long, Long, Boolean) -> Unit = { model, bytesRead, totalBytes, done ->
        model.progressListener?.onProgress(bytesRead, totalBytes, done)
    },
) : n_2<ProgressImageModel, InputStream> {
    // Accepts every model, so this loader claims all ProgressImageModel instances.
    override fun b(model: ProgressImageModel): Boolean = true

    // width, height and options are ignored; model.url serves as both the cache key and the fetch
    // target.
    override fun a(
        model: ProgressImageModel,
        width: Int,
        height: Int,
        options: h_2,
    ): n_2.a_2<InputStream>? =
        n_2.a_2(
            model.url,
            HttpStreamFetcher(callFactory, model.url) { body -> wrapBody(model, body) },
        )

    // Each response body is wrapped so bytes read through it are reported with the model that
    // requested them.
    private fun wrapBody(model: ProgressImageModel, body: E_2): E_2 = ProgressResponseBody(body) { bytesRead, totalBytes, done ->
        notifyProgress(model, bytesRead, totalBytes, done)
    }

    class Factory(
        private val callFactory: e_2.a_2,
    ) : o_2<ProgressImageModel, InputStream> {
        /**
         * Built without a custom notifyProgress, so progress always goes to the model's own
         * listener.
         */
        override fun e(multiFactory: r_2): n_2<ProgressImageModel, InputStream> = ProgressModelLoader(callFactory)

        override fun d() {
            return Unit
        }
    }
}
