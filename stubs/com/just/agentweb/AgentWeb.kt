// Stand-in for the AgentWeb library, which no reachable registry serves. It holds only the members
// MainActivity calls and is backed by a real android.webkit.WebView.
package com.just.agentweb

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

class AgentWeb private constructor(private val webView: WebView) {
    val urlLoader = UrlLoader(webView)
    val agentWebSettings = AgentWebSettings(webView.settings)

    /** Steps back in the web view's history when it can, and answers whether it did. */
    fun back(): Boolean = webView.canGoBack().also { if (it) webView.goBack() }

    class UrlLoader(private val webView: WebView) {
        fun loadUrl(url: String) = webView.loadUrl(url)
    }

    class AgentWebSettings(val webSettings: WebSettings)

    class PreAgentWeb(private val webView: WebView) {
        fun go(url: String): AgentWeb = AgentWeb(webView).also { it.urlLoader.loadUrl(url) }
    }

    class Builder(private val activity: Activity) {
        private lateinit var webView: WebView

        fun setAgentWebParent(parent: ViewGroup, params: FrameLayout.LayoutParams) = apply {
            webView = WebView(activity)
            parent.addView(webView, params)
        }

        fun useDefaultIndicator() = this

        fun createAgentWeb() = this

        fun ready() = PreAgentWeb(webView)
    }

    companion object {
        fun with(activity: Activity) = Builder(activity)
    }
}
