package com.bridazo.cleaner

import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a phone's launcher does and prints the screen it settles on; see README.
 * The ads SDK gives up offline after about 60 s of the clock, so it runs 90 s. A phone-sized screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Start {

    @Test
    fun start() {
        val phone = Phone()
        phone.open(phone.launcherIntent())
        // !! fails if every activity finished during the 90 s.
        val front = phone.run(90)!!
        println("Activity in front: ${front.javaClass.name}")
        // Tabs are printed only when the front screen has them.
        front.findViewById<TabLayout>(R.id.tabs)?.let { tabs ->
            println("Tabs: " + (0 until tabs.tabCount).joinToString { tabs.getTabAt(it)!!.text.toString() })
        }
        println("Texts: " + phone.texts().joinToString(" | "))
        // Set with -Dstart.png; the default is resolved against the working directory.
        val png = File(System.getProperty("start.png", "start.png")).absoluteFile
        phone.screenshot(png)
        println("Screenshot: $png")
    }
}
