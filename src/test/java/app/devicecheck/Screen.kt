package app.devicecheck

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The screen's views that are shown, top to bottom. */
fun MainActivity.shownViews(): List<View> {
    fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    return all(findViewById<View>(android.R.id.content)!!).filter { it.isShown }
}

/** The screen as text: buttons in [ ], the note field in < >, a progress bar as a percentage. */
fun MainActivity.screen() = shownViews().flatMap { view ->
    when (view) {
        is Button -> listOf("[${view.text}]")
        is EditText -> listOf("<${view.text.ifEmpty { view.hint }}>")
        is TextView -> view.text.split("\n").filter { it.isNotEmpty() }
        is ProgressBar -> listOf("${view.progress}%")
        else -> emptyList()
    }
}.joinToString("\n")

fun MainActivity.button(label: String) = shownViews().filterIsInstance<Button>().first { it.text == label }

fun MainActivity.click(label: String) {
    button(label).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until the screen shows text, for work that ends on another thread. */
fun MainActivity.waitFor(text: String): String {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        screen().let { if (text in it) return it }
        Thread.sleep(50)
    }
    error("'$text' never shown:\n${screen()}")
}
