/*
 * Holds the scan's shared state: the test order, the answers and notes per test, the stop flag,
 * and the ValueHolders the screen listens to. updateScanState only sets the state holder, so its
 * listener runs on the caller's thread.
 */
package app.devicecheck.scan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.devicecheck.info.loadDeviceInfo
import app.devicecheck.model.TestId
import app.devicecheck.model.TestStatus
import app.devicecheck.util.ValueHolder

sealed interface ScanState
data class ScanStep(val index: Int) : ScanState
data object ScanStopped : ScanState
data object ScanFinished : ScanState

class ScanViewModel(app: Application) : AndroidViewModel(app) {
    val tests = TestId.entries
    val statuses = mutableMapOf<TestId, TestStatus>()
    val notes = mutableMapOf<TestId, String>()
    var stopRequested = false
    /**
     * Reads the Build values on first use, then keeps them.
     */
    val detected by lazy { loadDeviceInfo(app) }

    /** List<ReportItem>, set when the scan finishes. */
    val reportItems = ValueHolder()
    val measuring = ValueHolder()

    /** The storage write speed in MB/s. */
    val measurement = ValueHolder()

    /** The ScanState the screen follows. */
    val state = ValueHolder()

    fun updateScanState(scanState: ScanState) = state.setValue(scanState)
}
