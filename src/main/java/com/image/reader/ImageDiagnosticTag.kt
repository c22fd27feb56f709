/*
 * Carries labels for one image load and flattens them to a string map; consumer is always present
 * and null fields are omitted.
 */
package com.image.reader

data class ImageDiagnosticTag(
    val traceId: String?,
    val mediaRef: String?,
    val sessionId: String?,
    val consumer: String,
) {
    fun toMap(): Map<String, String> = buildMap {
        put("imageConsumer", consumer)
        traceId?.let { put("imageTraceId", it) }
        mediaRef?.let { put("mediaRef", it) }
        sessionId?.let { put("imageSessionId", it) }
    }
}
