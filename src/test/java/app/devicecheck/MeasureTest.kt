/*
 * Runs measure for 300 ms on a temp file and checks that the speed is positive and the file is
 * gone. It also checks that there are several progress calls with MB/s text, that the fractions
 * never decrease and that the last fraction is exactly 1.
 */
package app.devicecheck

import app.devicecheck.report.measure
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MeasureTest {
    @Test
    fun reportsGrowingProgressAndDeletesItsFile() {
        val file = File.createTempFile("medicao", ".tmp")
        val calls = mutableListOf<Pair<String, Float>>()
        val speed = measure(file, 300) { text, fraction -> calls += text to fraction }
        assertTrue(speed > 0)
        assertFalse(file.exists())
        assertTrue(calls.toString(), calls.size > 1 && calls.all { it.first.endsWith(" MB/s") })
        assertEquals(calls.map { it.second }.sorted(), calls.map { it.second })
        assertEquals(1f, calls.last().second)
    }
}
