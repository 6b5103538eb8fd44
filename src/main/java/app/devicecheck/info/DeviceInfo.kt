package app.devicecheck.info

import android.content.Context
import android.os.Build

data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val release: String,
    val sdkInt: Int,
    val securityPatch: String,
)

/** What the system says of itself; the report checks it against the facts. */
@Suppress("UNUSED_PARAMETER")
fun loadDeviceInfo(context: Context) = DeviceInfo(
    Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.VERSION.SECURITY_PATCH
)
