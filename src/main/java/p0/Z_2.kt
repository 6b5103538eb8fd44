package p0

/** Passes the progress fraction (0 to 1) to the listener that the screen sets; i may be called from any thread. */
class Z_2 {
    var listener: ((Float) -> Unit)? = null

    fun i(value: Float) {
        listener?.invoke(value)
    }
}
