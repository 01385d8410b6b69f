package com.mivenix

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start (README): launches the app as a phone would, MainActivity, and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${act.title} ==")
        fun show(v: View) {
            if (v is TextView && v.text.isNotEmpty()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
        show(act.window.decorView)
    }
}
