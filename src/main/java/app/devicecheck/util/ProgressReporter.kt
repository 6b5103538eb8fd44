package app.devicecheck.util

/** Passes the progress fraction (0 to 1) to the listener that the screen sets; report may be called from any thread. */
class ProgressReporter {
    var listener: ((Float) -> Unit)? = null

    fun report(fraction: Float) {
        listener?.invoke(fraction)
    }
}
