package com.mivenix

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
        TestKit.texts(act.window.decorView).forEach(::println)
    }
}
