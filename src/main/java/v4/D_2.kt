package v4

import kotlinx.coroutines.Dispatchers

/** The dispatchers the app's coroutines run on. */
object D_2 {
    /** Background work: disk and system queries. */
    val b = Dispatchers.IO
}
