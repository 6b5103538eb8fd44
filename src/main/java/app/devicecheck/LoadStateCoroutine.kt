package app.devicecheck

import android.content.Context
import app.devicecheck.info.loadDeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import p0.W_2

suspend fun loadStateCoroutine(context: Context, stateHolder: W_2): Unit {
    // The holder is set only after loadDeviceInfo returns. If it throws, the old value is kept.
    stateHolder.setValue(withContext(Dispatchers.IO) { loadDeviceInfo(context) })
}
