package app.devicecheck.report

import app.devicecheck.model.CheckRow
import java.io.File
import java.io.FileOutputStream

data class ReportItem(val row: CheckRow, val note: String)

/** Android's major version -> the API levels it may report. */
val ANDROID_BY_API: Map<Int, IntRange> = mapOf(
    5 to 21..22, 6 to 23..23, 7 to 24..25, 8 to 26..27, 9 to 28..28, 10 to 29..29,
    11 to 30..30, 12 to 31..32, 13 to 33..33, 14 to 34..34, 15 to 35..35, 16 to 36..36,
)

/** Package prefixes of Android, Google, Motorola and the Brazilian carriers (Claro, Vivo, TIM, Oi). */
val ALLOWED_SYSTEM_PACKAGES = listOf(
    "android", "com.android.", "com.google.", "com.motorola.", "com.lenovo.",
    "br.com.claro", "com.claro.", "br.com.vivo", "br.com.timbrasil", "com.tim.", "br.com.oi",
)

/**
 * Storage write speed: writes 1 MB blocks to file, each synced to the disk, until durationMs has
 * passed, calling onProgress("<n> MB/s", fraction done) after each block. Deletes the file and
 * returns the MB/s.
 */
fun measure(file: File, durationMs: Long, onProgress: (String, Float) -> Any?): Double {
    val block = ByteArray(1 shl 20) { it.toByte() }
    val start = System.nanoTime()
    var written = 0L
    var speed: Double
    try {
        FileOutputStream(file).use { out ->
            do {
                out.write(block)
                out.fd.sync()
                written += block.size
                val elapsedNs = System.nanoTime() - start
                speed = written * 1000.0 / elapsedNs
                onProgress("%.1f MB/s".format(speed), (elapsedNs / 1e6 / durationMs).toFloat().coerceAtMost(1f))
            } while (elapsedNs < durationMs * 1_000_000)
        }
    } finally {
        file.delete()
    }
    return speed
}
