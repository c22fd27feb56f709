/*
 * Checks that toMap always holds the consumer, and adds each of the other three keys only when its
 * value is not null.
 */
package com.image.reader

import org.junit.Assert.assertEquals
import org.junit.Test

class ImageDiagnosticTagTest {
    @Test
    fun toMapHoldsTheConsumerAndOnlyTheNonNullKeys() {
        assertEquals(mapOf("imageConsumer" to "feed"), ImageDiagnosticTag(null, null, null, "feed").toMap())
        assertEquals(
            mapOf("imageConsumer" to "feed", "imageTraceId" to "t", "mediaRef" to "m", "imageSessionId" to "s"),
            ImageDiagnosticTag("t", "m", "s", "feed").toMap(),
        )
    }
}
