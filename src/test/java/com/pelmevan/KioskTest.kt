/*
 * Drives MainActivity, SettingsActivity and KioskRepository under Robolectric against local
 * sockets. The connectivity check is pointed at a ServerSocket that the tests open and close, and
 * heartbeats go to an in-process HttpServer that queues each request body. idle() advances the
 * main looper's fake clock, then waits briefly for IO threads. Every started screen goes into the
 * companion task list so TaskShadow can finish them together, and @Before clears that list and the
 * factory cache.
 */
package com.pelmevan

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KioskTest.TaskShadow::class])
class KioskTest {

    /** Robolectric's finishAffinity finishes only the caller; a device finishes the task, as this does. */
    @Implements(Activity::class)
    class TaskShadow : ShadowActivity() {
        /**
         * Only activities added to task are finished, so each test must add every screen it
         * starts.
         */
        @Implementation
        override fun finishAffinity() = task.forEach { it.finish() }
    }

    private lateinit var settings: SettingsManager
    /**
     * Port 0 lets the OS pick a free port; an open listening socket completes TCP connects through
     * its backlog without accept being called.
     */
    private var pingServer = ServerSocket(0)
    /**
     * Filled on the HttpServer's thread; the blocking queue lets the test wait for a body with a
     * timeout.
     */
    private val bodies = LinkedBlockingQueue<String>()

    @Before
    fun pointInternetCheckHere() {
        task.clear()
        // lifecycle 2.3 keeps the first test's Application in a static factory
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        settings = SettingsManager(RuntimeEnvironment.getApplication())
        settings.pingHost = "127.0.0.1"
        settings.pingPort = pingServer.localPort
    }

    @After
    fun closePingServer() = pingServer.close()

    @Test
    fun kioskLoadsStoredUrlAndUpdatedUrl() {
        settings.url = "https://stored.example/"
        val kiosk = launch()
        assertEquals("https://stored.example/", kiosk.page.lastLoadedUrl)

        ViewModelProvider(kiosk).get(KioskViewModel::class.java).updateUrl("https://updated.example/")
        idle()
        assertEquals("https://updated.example/", kiosk.page.lastLoadedUrl)
        assertEquals("https://updated.example/", settings.url)
    }

    @Test
    fun settingsSaveReloadsKioskAndExitClosesTask() {
        val kiosk = launch()
        val web = kiosk.findViewById<WebView>(R.id.webView)
        assertTrue(kiosk.page.onLongClickListener.onLongClick(web))
        // nextStartedActivity returns the intent that the long press passed to startActivity, so
        // the screen is built as the kiosk launched it.
        val settingsScreen = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(kiosk).nextStartedActivity).setup().get()
        task.add(settingsScreen)
        val field = settingsScreen.findViewById<EditText>(R.id.urlEditText)
        assertEquals(kiosk.page.lastLoadedUrl, field.text.toString())

        field.setText("  https://new.example/  ")
        settingsScreen.findViewById<View>(R.id.saveButton).performClick()
        idle()
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast())
        assertTrue(settingsScreen.isFinishing)
        assertEquals("https://new.example/", kiosk.page.lastLoadedUrl)

        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        task.add(again)
        again.findViewById<View>(R.id.exitButton).performClick()
        // The kiosk is checked, not the screen that was clicked, which holds only because
        // TaskShadow finishes every activity in task.
        assertTrue(kiosk.isFinishing)
    }

    @Test
    fun noticeFollowsConnectionAndMainFrameErrors() {
        val kiosk = launch()
        val port = pingServer.localPort
        assertFalse(kiosk.noticeShown)
        pingServer.close()
        // Closing the socket makes connects fail; 15 s of looper time lets the periodic check
        // report offline.
        idle(15_000)
        assertTrue(kiosk.noticeShown)
        pingServer = ServerSocket(port)
        idle(5_000)
        assertFalse(kiosk.noticeShown)

        val web = kiosk.findViewById<WebView>(R.id.webView)
        // A main-frame error while online shows the notice on its own.
        kiosk.page.webViewClient.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://cab.example/")
        idle()
        assertTrue(kiosk.noticeShown)
        pingServer.close()
        idle(15_000)
        pingServer = ServerSocket(port)
        idle(5_000)
        assertFalse(kiosk.noticeShown)
        // One reload: the first recovery happened with no error flag set, so only the second one
        // reloaded.
        assertEquals(1, kiosk.page.reloadInvocations)
    }

    @Test
    fun kioskSendsHeartbeatWithItsState() {
        val server = heartbeatServer(200)
        // Here a full http URL with a trailing slash, below a bare host:port; both reach
        // /api/heartbeat.
        settings.serverIp = "http://127.0.0.1:${server.address.port}/"
        val kiosk = launch()
        // Waits up to 10 s of real time, because the request arrives on the server's thread; !!
        // fails the test if nothing came.
        val body = JSONObject(bodies.poll(10, TimeUnit.SECONDS)!!)
        server.stop(0)
        assertEquals(kiosk.page.lastLoadedUrl, body.getString("url"))
        assertTrue(body.getBoolean("online"))
    }

    @Test
    fun internetCheckConnectsToGivenAddress() = runBlocking {
        val repository = KioskRepository()
        assertTrue(repository.checkInternetConnection("127.0.0.1", pingServer.localPort))
        val port = pingServer.localPort
        pingServer.close()
        assertFalse(repository.checkInternetConnection("127.0.0.1", port))
    }

    @Test
    fun sendHeartbeatReportsStatusOrMinusOne() = runBlocking {
        val repository = KioskRepository()
        val data = JSONObject().put("online", true)
        assertEquals(-1, repository.sendHeartbeat(" ", data))

        val server = heartbeatServer(500)
        val port = server.address.port
        assertEquals(500, repository.sendHeartbeat("127.0.0.1:$port", data))
        assertEquals("""{"online":true}""", bodies.poll())
        server.stop(0)
        // After stop the connection fails, which also gives -1, while any HTTP status, even 500,
        // is returned as it is.
        assertEquals(-1, repository.sendHeartbeat("127.0.0.1:$port", data))
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        task.add(it)
        idle()
    }

    /** Runs the main looper for [ms] of its clock, then lets the IO work it started come back. */
    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        // IO work runs on real threads that the looper clock does not control, so real time must
        // pass before idle() runs the results they posted.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun heartbeatServer(status: Int) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/heartbeat") { exchange ->
            bodies.add(exchange.requestBody.readBytes().decodeToString())
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }

    private val MainActivity.page get() = shadowOf(findViewById<WebView>(R.id.webView))
    private val MainActivity.noticeShown get() = findViewById<View>(R.id.noticeText).visibility == View.VISIBLE

    companion object {
        /**
         * Kept in the companion because Robolectric creates TaskShadow itself, with no reference
         * to the test instance.
         */
        val task = mutableListOf<Activity>()
    }
}
