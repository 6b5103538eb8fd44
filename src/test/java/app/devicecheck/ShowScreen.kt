package app.devicecheck

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start under Robolectric (mvn -B test -Dtest=ShowScreen): launches MainActivity and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class ShowScreen {
    @Test
    fun show() {
        println(launch().waitFor("Fabricante:"))
    }
}
