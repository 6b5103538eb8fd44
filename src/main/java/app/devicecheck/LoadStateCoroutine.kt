/*
 * Loads device info on the IO dispatcher, then stores it in stateHolder back on the calling
 * context.
 */
package app.devicecheck

import android.content.Context
import app.devicecheck.info.loadDeviceInfo
import app.devicecheck.util.ValueHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadStateCoroutine(context: Context, stateHolder: ValueHolder): Unit {
    stateHolder.setValue(withContext(Dispatchers.IO) { loadDeviceInfo(context) })
}
