package p0

/** Holds the progress fraction (0 to 1) for the screen, like W_2; i may be called from any thread. */
class Z_2 {
    @Volatile var value = 0f
        private set
    var listener: ((Float) -> Unit)? = null

    fun i(value: Float) {
        this.value = value
        listener?.invoke(value)
    }
}
