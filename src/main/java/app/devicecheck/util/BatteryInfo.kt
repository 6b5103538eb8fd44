package app.devicecheck.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/** cycles is the battery's charge cycle count, or null when the system does not give it. */
class BatteryInfo(val cycles: Int?) {
    companion object {
        fun get(context: Context): BatteryInfo {
            val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            return BatteryInfo(
                status?.takeIf { it.hasExtra(BatteryManager.EXTRA_CYCLE_COUNT) }
                    ?.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, 0)
            )
        }
    }
}
