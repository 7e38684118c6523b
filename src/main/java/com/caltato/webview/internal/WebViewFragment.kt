/*
 * Hosts the WebView in a platform Fragment placed over the activity's content. init stores the
 * argument bundle and adds the fragment on the UI thread. onCreateView then builds the bar and
 * WebView, applies the configuration, starts the load and raises OPEN through WebViewManager. The
 * navigation, script and layout methods act on the webView and rootView fields, which are set only
 * between onCreateView and onDestroyView. Outside that window these methods do nothing, and the
 * getters return false or 0. closeFragment removes the fragment and reports the close to
 * WebViewManager.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration

/**
 * Shows the WebView, under its navigation bar, over the activity's content. The bundle holds the
 * "url" to load, or the "htmlString" when "loadType" is HTML_STRING, and the "configuration".
 */
class WebViewFragment : Fragment() {

    /**
     * Also serves as the fragment's tag when init adds it.
     */
    private val TAG = "WebViewFragment"

    var backButton: View? = null
    var forwardButton: View? = null
    var titleView: TextView? = null

    private var rootView: LinearLayout? = null
    private var webView: WebView? = null
    /**
     * Holds the empty Builder's defaults until onCreateView replaces them with the bundle's
     * configuration; onBackButton reads it afterwards.
     */
    private var configuration = GpmWebViewConfiguration.Builder().build()

    fun init(activity: Activity, bundle: Bundle) {
        // Must be set before the fragment is added, since onCreateView reads the bundle.
        arguments = bundle
        activity.runOnUiThread {
            activity.fragmentManager.beginTransaction().add(android.R.id.content, this, TAG).commit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (arguments.getSerializable("configuration") as GpmWebViewConfiguration?)?.let { configuration = it }
        val config = configuration
        // Reapplied on each view creation, overriding whatever the activity had requested.
        activity.requestedOrientation = config.orientation

        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        root.setBackgroundColor(config.backgroundColor)
        rootView = root

        val bar = LinearLayout(activity)
        bar.setBackgroundColor(config.navigationBarColor)
        bar.visibility = if (config.isNavigationBarVisible) View.VISIBLE else View.GONE
        // The bar holds, in order, Back, Forward, the title and Close; a hidden button is GONE and
        // takes no space.
        BackButtonReference(this).set(barButton(bar, "Back", config.isBackButtonVisible) { onBackButton() })
        ForwardButtonReference(this).set(barButton(bar, "Forward", config.isForwardButtonVisible) { goForward() })
        val title = TextView(activity)
        title.text = config.title
        title.setTextColor(Color.WHITE)
        // Zero width with weight 1 gives the title all leftover width, which pushes Close to the
        // right end.
        bar.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        TitleViewReference(this).set(title)
        barButton(bar, "Close", config.isCloseButtonVisible) { closeFragment() }
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Cookies are cleared before the WebView is created; with a null callback the asynchronous
        // removal completes without notice.
        if (config.isClearCookie) {
            CookieManager.getInstance().removeAllCookies(null)
        }
        val web = WebView(activity)
        webView = web
        if (config.isClearCache) {
            // Passing true also deletes disk-cached files, not only the memory cache.
            web.clearCache(true)
        }
        web.setBackgroundColor(config.backgroundColor)
        web.settings.javaScriptEnabled = true
        web.settings.setSupportMultipleWindows(config.supportMultipleWindows)
        config.userAgentString?.let { web.settings.userAgentString = it }
        web.webViewClient = object : WebViewClient() {
            @Deprecated("Also reached through the WebResourceRequest overload")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return WebViewManager.shouldHandleCustomSchemeForEvent(url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Runs after every finished page, so the script is injected again after each
                // navigation.
                config.addJavascript?.let { view.evaluateJavascript(it, null) }
            }
        }
        // Zero height with weight 1 lets the WebView fill whatever height the bar leaves.
        root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // Applied to rootView before it is attached, so the first layout already uses these
        // values.
        if (config.hasPosition) setPosition(config.positionX, config.positionY)
        if (config.hasSize) setSize(config.sizeWidth, config.sizeHeight)
        if (config.hasMargins) setMargins(config.marginsLeft, config.marginsTop, config.marginsRight, config.marginsBottom)

        // Only the HTML_STRING value selects markup; any other value, or none, loads the url. A
        // missing htmlString or url throws NullPointerException through !!.
        if (arguments.getString("loadType") == WebViewLoadType.HTML_STRING.value) {
            // The markup is loaded with no base URL, as UTF-8 text/html.
            web.loadDataWithBaseURL(null, arguments.getString("htmlString")!!, "text/html", "UTF-8", null)
        } else {
            web.loadUrl(arguments.getString("url")!!)
        }
        // OPEN is raised once the view is built and the load requested, before any page finishes.
        WebViewManager.raiseCallback(GpmWebViewCallbackType.OPEN, null, null)
        return root
    }

    /**
     * Each button calls its action on click and is appended to the bar in call order.
     */
    private fun barButton(bar: LinearLayout, word: String, visible: Boolean, action: () -> Unit): Button {
        val button = Button(activity)
        button.text = word
        button.visibility = if (visible) View.VISIBLE else View.GONE
        button.setOnClickListener { action() }
        bar.addView(button)
        return button
    }

    /**
     * Goes back in the history; with none, closes the WebView unless the page is left to do it.
     */
    private fun onBackButton() {
        if (canGoBack()) {
            goBack()
        } else if (!configuration.isBackButtonCloseCallbackUsed) {
            closeFragment()
        }
    }

    override fun onDestroyView() {
        // After this, isActive is false, the navigation and layout methods do nothing, and the
        // getters return 0.
        BackButtonReference(this).set(null)
        ForwardButtonReference(this).set(null)
        TitleViewReference(this).set(null)
        webView?.destroy()
        webView = null
        rootView = null
        super.onDestroyView()
    }

    fun closeFragment() {
        // Removal is posted to the UI thread only while the fragment is attached; closeProcess
        // runs either way, before the transaction takes effect.
        activity?.let { it.runOnUiThread { it.fragmentManager.beginTransaction().remove(this).commit() } }
        WebViewManager.closeProcess(null)
    }

    fun isActive(): Boolean = webView != null

    fun canGoBack(): Boolean = webView?.canGoBack() ?: false

    fun canGoForward(): Boolean = webView?.canGoForward() ?: false

    fun goBack() {
        webView?.goBack()
    }

    fun goForward() {
        webView?.goForward()
    }

    fun evaluateJavaScript(jsString: String) {
        webView?.evaluateJavascript(jsString, null)
    }

    fun loadUrl(url: String) {
        webView?.loadUrl(url)
    }

    /**
     * Setting x stores x minus the current left edge as translation, so a later margin still
     * shifts the view: position (0,0) followed by a left margin of 5 gives getX 5.
     */
    fun setPosition(x: Int, y: Int) {
        rootView?.x = x.toFloat()
        rootView?.y = y.toFloat()
    }

    fun setSize(width: Int, height: Int) {
        // The params are changed in place and then reassigned, so the view requests a new layout;
        // the values are pixels.
        rootView?.let { it.layoutParams = it.layoutParams.apply { this.width = width; this.height = height } }
    }

    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        // The cast holds for the FrameLayout.LayoutParams set in onCreateView, because those are
        // margin params.
        rootView?.let { it.layoutParams = (it.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(left, top, right, bottom) } }
    }

    fun getX(): Int = rootView?.x?.toInt() ?: 0

    fun getY(): Int = rootView?.y?.toInt() ?: 0

    /**
     * Returns the laid-out size, so it is 0 until the first layout pass.
     */
    fun getWidth(): Int = rootView?.width ?: 0

    fun getHeight(): Int = rootView?.height ?: 0

    fun setOrientation(orientation: Int) {
        activity?.requestedOrientation = orientation
    }
}
