/*
 * Robolectric tests that run MainActivity against a MockWebServer and check what it shows. start()
 * queues one response and replaces the activity's OkHttp client before setup(), so the tab-list
 * request the activity sends goes to that server. It then checks that the path was /api/urllist
 * and runs the main looper until the first tab shows. Each test then reads the tab TextViews by id
 * and the shadow of the WebView inside R.id.fl. From these it checks visibility, text color, the
 * last loaded URL and back-press handling.
 */
package com.rensatra.baisha

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private val tabIds = listOf(R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5)
    private val entries = (1..6).joinToString(",") { """{"Id":$it,"Title":"T$it","Url":"https://page.example/$it"}""" }

    @After
    fun stopServer() = server.shutdown()

    /** Starts MainActivity with its own request sent to the stand-in service, which answers once. */
    private fun start(response: MockResponse): MainActivity {
        ShadowLog.stream = System.out
        server.enqueue(response)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // Only the encoded path carries over, so a request for /api/urllist on any host becomes
        // server.url("/api/urllist") with the server's scheme, host and port.
        controller.get().client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(server.url(chain.request().url.encodedPath)).build())
        }.build()
        // setup() runs the activity through create, start and resume with the replaced client
        // already in place.
        val activity = controller.setup().get()
        // takeRequest gives null after five seconds with no request, which fails this assertion
        // instead of hanging.
        assertEquals("/api/urllist", server.takeRequest(5, TimeUnit.SECONDS)?.path)
        // The worker thread posts to the main looper; idle it until the tabs show or time is up.
        for (i in 1..40) {
            shadowOf(getMainLooper()).idle()
            if (tab(activity, 0).isShown) break
            Thread.sleep(50)
        }
        println("Tabs shown: " + tabIds.indices.map { tab(activity, it) }.filter { it.isShown }.map { it.text })
        return activity
    }

    private fun startWithTabs() = start(MockResponse().setBody("""{"code":200,"data":[$entries]}"""))

    private fun tab(activity: MainActivity, index: Int) = activity.findViewById<TextView>(tabIds[index])

    private fun web(activity: MainActivity) =
        shadowOf(activity.findViewById<FrameLayout>(R.id.fl).getChildAt(0) as WebView)

    /**
     * Exactly the tab at index must be #4682B4 and every other tab white, so a stale highlight on
     * the previous tab also fails.
     */
    private fun assertHighlighted(activity: MainActivity, index: Int) = tabIds.indices.forEach {
        assertEquals(if (it == index) Color.parseColor("#4682B4") else Color.WHITE, tab(activity, it).currentTextColor)
    }

    @Test
    fun startShowsLayoutWithHiddenTabs() {
        val activity = start(MockResponse().setBody("""{"code":500}"""))
        // The status bar is the decor view child tagged TAG_STATUS_BAR, and its background must be
        // a black ColorDrawable.
        val statusBar = activity.window.decorView.findViewWithTag<View>("TAG_STATUS_BAR")
        assertEquals(Color.BLACK, (statusBar.background as ColorDrawable).color)
        assertNotNull(activity.supportActionBar)
        assertNotNull(web(activity))
        tabIds.indices.forEach { assertEquals(View.GONE, tab(activity, it).visibility) }
        assertTrue(activity.findViewById<TextView>(R.id.backHome).isShown)
        assertEquals("Home", activity.findViewById<TextView>(R.id.backHome).text.toString())
    }

    @Test
    fun tabListShowsFirstFiveEntriesAndLoadsTheFirst() {
        val activity = startWithTabs()
        tabIds.indices.forEach { assertEquals("T${it + 1}", tab(activity, it).text.toString()) }
        assertTrue(tabIds.indices.all { tab(activity, it).isShown })
        assertEquals("https://page.example/1", web(activity).lastLoadedUrl)
        assertHighlighted(activity, 0)
    }

    @Test
    fun tabListFailuresLeaveTabsHiddenAndAppRunning() {
        val bodies = listOf("""{"code":500,"data":[$entries]}""", """{"code":200,"data":null}""", "not json")
        val failedRequest = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        // Four activities start in turn on one server, each queueing its own response, and the
        // toast count below adds up over all of them.
        for (response in bodies.map { MockResponse().setBody(it) } + failedRequest) {
            val activity = start(response)
            assertFalse(tabIds.indices.any { tab(activity, it).isShown })
            // Before any page, back closes the activity.
            activity.onBackPressed()
            assertTrue(activity.isFinishing)
        }
        // The failed request and the body that isn't JSON each say so.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Could not load the tabs", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun switchTabLoadsItsUrlAndHighlightsIt() {
        val activity = startWithTabs()
        // Index 2 is tv3, so the page loaded must be entry 3's URL.
        tab(activity, 2).performClick()
        assertEquals("https://page.example/3", web(activity).lastLoadedUrl)
        assertHighlighted(activity, 2)
    }

    @Test
    fun homeReloadsTheFirstUrl() {
        val activity = startWithTabs()
        // The jump to tab 5 first makes sure Home reloads entry 1 rather than leaving the current
        // page.
        tab(activity, 4).performClick()
        activity.findViewById<View>(R.id.backHome).performClick()
        assertEquals("https://page.example/1", web(activity).lastLoadedUrl)
    }

    @Test
    fun backStepsThroughHistoryThenCloses() {
        val activity = startWithTabs()
        // Robolectric's web view keeps no history of its own: enter each page that it loads.
        web(activity).pushEntryToHistory(web(activity).lastLoadedUrl)
        tab(activity, 1).performClick()
        web(activity).pushEntryToHistory(web(activity).lastLoadedUrl)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // The first press finds a page to go back to and steps back once; the second finds none,
        // so the activity finishes.
        assertEquals(1, web(activity).goBackInvocations)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
