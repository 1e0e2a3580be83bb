/*
 * Runs the kiosk without a device. It stores the server and ping addresses from system properties,
 * then launches whichever activity in the package answers the HOME intent. It then steps the main
 * looper one second at a time and prints the loaded URL and the notice state whenever they change.
 */
package com.pelmevan

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: launches the home activity under Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class KioskStart {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val ping = System.getProperty("kiosk.ping", "127.0.0.1:8080")
        SettingsManager(app).apply {
            serverIp = System.getProperty("kiosk.server", "127.0.0.1:8080")
            pingHost = ping.substringBefore(':')
            // kiosk.ping must be host:port; without a colon, substringAfter returns the whole
            // string and toInt throws.
            pingPort = ping.substringAfter(':').toInt()
        }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
        val name = app.packageManager.resolveActivity(home, 0)!!.activityInfo.name
        val kiosk = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), home).setup().get()
        val page = shadowOf(kiosk.findViewById<WebView>(R.id.webView))
        val notice = kiosk.findViewById<View>(R.id.noticeText)
        var shown = ""
        // The range is inclusive, so the default of 30 gives 31 samples, from 0s to 30s.
        for (second in 0..Integer.getInteger("kiosk.seconds", 30)) {
            val now = "page ${page.lastLoadedUrl}, notice " + if (notice.visibility == View.VISIBLE) "up" else "down"
            if (now != shown) println("${second}s: $now")
            shown = now
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            // Real time for IO-thread work started during that second to post its result, which
            // the following idle() then runs.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
