/*
 * Gives callers one static entry point to the web view features. Each call is forwarded with the
 * same arguments to WebViewManager, except showSafeBrowsing, which goes to WebViewSafeBrowsing.
 * Calls that act on the view take the Activity. The queries isActive, canGoBack, canGoForward and
 * the position and size getters take none and read WebViewManager's state.
 */
package com.caltato.webview

import android.app.Activity
import com.caltato.webview.internal.WebViewManager
import com.caltato.webview.internal.WebViewSafeBrowsing

object GpmWebView {
    @JvmStatic
    fun showUrl (
        activity : Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // Null configuration, scheme list and callback are passed on as null rather than replaced
        // with defaults here, so WebViewManager decides how they are treated.
        WebViewManager.showUrl(activity, url, configuration, schemeList, callback)
    }

    @JvmStatic
    fun showHtmlFile (
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // The file path is forwarded as given, without any existence or format check at this
        // level.
        WebViewManager.showHtmlFile(activity, filepath, configuration, schemeList, callback)
    }

    @JvmStatic
    fun showHtmlString (
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        WebViewManager.showHtmlString(activity, htmlString, configuration, schemeList, callback)
    }

    /**
     * Safe browsing takes its own GpmSafeBrowsingConfiguration instead of GpmWebViewConfiguration
     * and accepts no scheme list.
     */
    @JvmStatic
    fun showSafeBrowsing (
        activity: Activity,
        url: String,
        configuration: GpmSafeBrowsingConfiguration? = null,
        callback: GpmWebViewCallback? = null
    ) {
        WebViewSafeBrowsing.showUrl(activity, url, configuration, callback)
    }

    @JvmStatic
    fun close(activity: Activity) {
        WebViewManager.close(activity)
    }

    @JvmStatic
    fun isActive(): Boolean {
        return WebViewManager.isActive()
    }

    @JvmStatic
    fun canGoBack(): Boolean {
        return WebViewManager.canGoBack()
    }

    @JvmStatic
    fun canGoForward(): Boolean {
        return WebViewManager.canGoForward()
    }

    @JvmStatic
    fun goBack(activity: Activity) {
        WebViewManager.goBack(activity)
    }

    @JvmStatic
    fun goForward(activity: Activity) {
        WebViewManager.goForward(activity)
    }

    @JvmStatic
    fun setPosition(activity: Activity, x: Int, y: Int) {
        WebViewManager.setPosition(activity, x, y)
    }

    @JvmStatic
    fun setSize(activity: Activity, width: Int, height: Int) {
        WebViewManager.setSize(activity, width, height)
    }

    @JvmStatic
    fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) {
        WebViewManager.setMargins(activity, left, top, right, bottom)
    }

    /**
     * The position and size getters take no Activity and return whatever WebViewManager currently
     * holds.
     */
    @JvmStatic
    fun getX(): Int {
        return WebViewManager.getX()
    }

    @JvmStatic
    fun getY(): Int {
        return WebViewManager.getY()
    }

    @JvmStatic
    fun getWidth(): Int {
        return WebViewManager.getWidth()
    }

    @JvmStatic
    fun getHeight(): Int {
        return WebViewManager.getHeight()
    }

    @JvmStatic
    fun executeJavaScript(activity: Activity, script: String) {
        // The public name executeJavaScript maps to WebViewManager.evaluateJavaScript, and the
        // script text is passed unchanged.
        WebViewManager.evaluateJavaScript(activity, script)
    }

    @JvmStatic
    fun setOrientation(activity: Activity, orientation: Int) {
        // The orientation value is forwarded without any range check here.
        WebViewManager.setOrientation(activity, orientation)
    }

    @JvmStatic
    fun openWebBrowser(activity: Activity, url: String) {
        WebViewManager.openWebBrowser(activity, url)
    }
}
