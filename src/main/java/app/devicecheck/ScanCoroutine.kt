/*
 * Runs measure on the IO dispatcher, feeding live text and progress through a branch-0
 * HealthReportLambda, and stores the result. measuring is true only while this runs.
 */
package app.devicecheck

import app.devicecheck.report.measure
import app.devicecheck.scan.ScanViewModel
import app.devicecheck.util.ProgressReporter
import app.devicecheck.util.ValueHolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun scanCoroutine(viewModel: ScanViewModel, file: File, durationMs: Long, liveText: ValueHolder, progress: ProgressReporter): Unit {
    viewModel.measuring.setValue(true)
    try {
        val measured = withContext(Dispatchers.IO) {
            measure(file, durationMs, HealthReportLambda(liveText, 0, progress))
        }
        viewModel.measurement.setValue(measured)
    } finally {
        viewModel.measuring.setValue(false)
    }
}
