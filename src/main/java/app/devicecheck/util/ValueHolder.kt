package app.devicecheck.util

/**
 * Holds one value for the screen. setValue may be called from any thread; the listener that the
 * screen sets is told of each value on the caller's thread.
 */
class ValueHolder {
    @Volatile private var held: Any? = null
    val value: Any? get() = held
    var listener: ((Any?) -> Unit)? = null

    fun setValue(value: Any?) {
        held = value
        listener?.invoke(value)
    }
}
