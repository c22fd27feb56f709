/*
 * Pins down three small guards. toClampedLong drops the fraction and clamps to 1 through 10,000,
 * and NaN gives 1. isUnderEntryLimit counts an entry about to be added. matchesErrorUrl needs the
 * active flag and equal URLs.
 */
package com.image.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionGuardsTest {
    @Test
    fun toClampedLongKeepsOneToTenThousand() {
        assertEquals(1L, toClampedLong(Double.NaN))
        assertEquals(1L, toClampedLong(0.5))
        assertEquals(1L, toClampedLong(-3.0))
        assertEquals(42L, toClampedLong(42.9))
        assertEquals(10_000L, toClampedLong(1e12))
    }

    @Test
    fun isUnderEntryLimitCountsTheOneToAdd() {
        // 31 entries are under the limit, but 31 plus the one to add, or 32, are not.
        assertTrue(isUnderEntryLimit(includeOne = false, count = 31))
        assertFalse(isUnderEntryLimit(includeOne = true, count = 31))
        assertFalse(isUnderEntryLimit(includeOne = false, count = 32))
    }

    @Test
    fun matchesErrorUrlOnlyWhenActiveAndEqual() {
        assertTrue(matchesErrorUrl("https://a/x", "https://a/x", active = true))
        assertFalse(matchesErrorUrl("https://a/x", "https://a/x", active = false))
        assertFalse(matchesErrorUrl(null, "https://a/x", active = true))
        assertFalse(matchesErrorUrl("https://a/y", "https://a/x", active = true))
    }
}
