package app.devicecheck.scan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.devicecheck.info.loadDeviceInfo
import app.devicecheck.model.TestId
import app.devicecheck.model.TestStatus
import p0.W_2

sealed interface ScanState
data class ScanStep(val index: Int) : ScanState
data object ScanStopped : ScanState
data object ScanFinished : ScanState

class ScanViewModel(app: Application) : AndroidViewModel(app) {
    val tests = TestId.entries
    val statuses = mutableMapOf<TestId, TestStatus>()
    val notes = mutableMapOf<TestId, String>()
    var stopRequested = false
    val detected by lazy { loadDeviceInfo(app) }

    /** List<ReportItem>, set when the scan finishes. */
    val reportItems = W_2()
    val measuring = W_2()

    /** The storage write speed in MB/s. */
    val measurement = W_2()

    /** The ScanState the screen follows. */
    val state = W_2()

    fun updateScanState(scanState: ScanState) = state.setValue(scanState)
}
