/*
 * Shows a web view with up to five bottom text tabs, each loading its own page. onCreate binds the
 * tabs and prepares the web view without loading anything. A background thread then fetches the
 * tab list and, on code 200, fills the tabs on the UI thread. The first entry creates the web
 * view, makes it the home page and applies its settings. Back steps through the web history before
 * closing the activity.
 */
package com.rensatra.baisha

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.GsonUtils
import com.just.agentweb.AgentWeb
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : AppCompatActivity() {
    /**
     * Assigned only when the first tab entry arrives, so it stays uninitialized if the list fails;
     * onBackPressed checks for this.
     */
    private lateinit var mAgentWeb: AgentWeb
    /**
     * Built in initWeb with its parent and progress bar but no page; calling go() on it later
     * yields mAgentWeb.
     */
    private lateinit var preWeb: AgentWeb.PreAgentWeb
    private lateinit var tv1: TextView
    private lateinit var tv2: TextView
    private lateinit var tv3: TextView
    private lateinit var tv4: TextView
    private lateinit var tv5: TextView
    /**
     * Reloaded by the backHome view; it stays empty until the first entry sets it.
     */
    private var homeUrl = ""

    val JSON = "application/json".toMediaType()

    var client = OkHttpClient()
    /**
     * Runs a blocking GET and returns the body text, so it must be called off the main thread. use
     * closes the response, and a network error or missing body throws, which onCreate's catch
     * turns into a toast.
     */
    fun getBottomData(url: String): String {
        val request = Request.Builder().url(url).build()

        client.newCall(request).execute().use { response -> return response.body!!.string() }
    }

    /**
     * Adds the views in order, so a tvList index matches the tab index passed to setTextColor.
     */
    private fun initBottomView() {
        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)
        tv3 = findViewById(R.id.tv3)
        tv4 = findViewById(R.id.tv4)
        tv5 = findViewById(R.id.tv5)
        tvList.add(tv1)
        tvList.add(tv2)
        tvList.add(tv3)
        tvList.add(tv4)
        tvList.add(tv5)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BarUtils.setStatusBarColor(this, Color.BLACK, true)
        setContentView(R.layout.activity_main)
        initBottomView()
        initWeb()
        // The network call runs on a new thread, and every view change is sent back through
        // runOnUiThread.
        thread(start = true) {
            try {
                val result = getBottomData("https://service.example/api/urllist")
                Log.e("getBottomData", result)
                // A malformed body throws here and ends in the catch below.
                val data = GsonUtils.fromJson(result, TabResponse::class.java)

                // With any other code, no tab is filled and no page is loaded.
                if (data.code == 200) {
                    runOnUiThread {
                        // A null list does nothing, and entries past the fifth match no branch and
                        // are ignored.
                        data.data?.forEachIndexed { index, entry ->
                            when (index) {
                                // The first entry is handled before the others in the same
                                // UI-thread block, so mAgentWeb exists before any tab listener can
                                // run.
                                0 -> {
                                    homeUrl = entry.Url
                                    tv1.text = entry.Title
                                    tv1.visibility = View.VISIBLE
                                    tv1.setOnClickListener {
                                        mAgentWeb.urlLoader.loadUrl(entry.Url)
                                        setTextColor(index)
                                    }
                                    // go() loads the URL and returns the AgentWeb that the
                                    // listeners and initWebSetting rely on.
                                    mAgentWeb = preWeb.go(entry.Url)
                                    initWebSetting()
                                    setTextColor(index)
                                }
                                1 -> {
                                    tv2.text = entry.Title
                                    tv2.visibility = View.VISIBLE
                                    tv2.setOnClickListener {
                                        mAgentWeb.urlLoader.loadUrl(entry.Url)
                                        setTextColor(index)

                                    }
                                }
                                2 -> {
                                    tv3.text = entry.Title
                                    tv3.visibility = View.VISIBLE
                                    tv3.setOnClickListener {
                                        mAgentWeb.urlLoader.loadUrl(entry.Url)
                                        setTextColor(index)

                                    }
                                }
                                3 -> {
                                    tv4.text = entry.Title
                                    tv4.visibility = View.VISIBLE
                                    tv4.setOnClickListener {
                                        mAgentWeb.urlLoader.loadUrl(entry.Url)
                                        setTextColor(index)

                                    }
                                }
                                4 -> {
                                    tv5.text = entry.Title
                                    tv5.visibility = View.VISIBLE
                                    tv5.setOnClickListener {
                                        mAgentWeb.urlLoader.loadUrl(entry.Url)
                                        setTextColor(index)

                                    }
                                }
                            }
                        }
                    }

                }
                // This is logged for every parsed response, while the UI work may still be queued.
                Log.e("getBottomData", "code: " + data.code)


            } catch (e: Exception) {
                e.printStackTrace()
                // Toasts must be shown on the UI thread; inside the thread lambda, this still
                // refers to the activity.
                runOnUiThread { Toast.makeText(this, R.string.load_failed, Toast.LENGTH_LONG).show() }
            }

        }

    }

    /**
     * Holds tv1 to tv5 in order; for example, setTextColor(2) highlights tv3 and sets the other
     * four to white.
     */
    private val tvList = arrayListOf<TextView>()
    /**
     * Highlights the selected tab and resets every other tab to white.
     */
    private fun setTextColor(selected: Int) {
        tvList.forEachIndexed { index, textView ->
            if (selected == index) {
                textView.setTextColor(Color.parseColor("#4682B4"))
            } else {
                textView.setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * Fills the fl frame layout and shows the default progress bar. ready() stops before loading a
     * URL, leaving the first load to onCreate.
     */
    private fun initWeb() {
        preWeb = AgentWeb.with(this)//传入Activity or Fragment
            .setAgentWebParent(findViewById<FrameLayout>(R.id.fl), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            .useDefaultIndicator()// 使用默认进度条
            .createAgentWeb()
            .ready()
    }
    /**
     * Reads the settings of the created web view, so it must run after go() has assigned
     * mAgentWeb.
     */
    private fun initWebSetting() {
        val webSettings = mAgentWeb.agentWebSettings.webSettings
        webSettings.setLoadWithOverviewMode(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, lets a secure page load some insecure content.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
        }
        // Network images are blocked only below KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.blockNetworkImage = false
        } else {
            webSettings.blockNetworkImage = true
        }
        webSettings.useWideViewPort = true
        // The listener is attached only here because it needs mAgentWeb; before the list loads,
        // backHome does nothing.
        findViewById<View>(R.id.backHome).setOnClickListener {
            mAgentWeb.urlLoader.loadUrl(homeUrl)
        }
    }

    /**
     * These overrides, like the one below, add nothing to the default state handling.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * The web view goes back through its history first. The activity closes only when no web view
     * exists yet or it has no earlier page.
     */
    override fun onBackPressed() {
        //在Activity的onBackPressed中调用
        if (!::mAgentWeb.isInitialized || !mAgentWeb.back()) {
            super.onBackPressed()
        }
    }
}
