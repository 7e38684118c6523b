/*
 * Robolectric tests for the static GpmWebView calls. Each test works in a fresh activity, drives
 * the WebView through GpmWebView and checks the views, the shadowed WebView and the recorded
 * events. Events are stored as strings of type, data and error code, so whole sequences compare as
 * lists. Because isActive and the getters take no activity, the open state lives outside any test,
 * and tearDown closes it and idles the looper.
 */
package com.caltato.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class GpmWebViewTest {
    private val url = "https://example.com/"
    private lateinit var activity: Activity
    private val events = mutableListOf<String>()
    private val callback = object : GpmWebViewCallback {
        override fun onEvent(eventType: GpmWebViewCallbackType, data: String?, exception: GpmWebViewException?) {
            // listOfNotNull drops absent data and exceptions, so a plain open records just "OPEN".
            events.add(listOfNotNull(eventType.name, data, exception?.toJson()?.getInt("code")).joinToString(" "))
        }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // The idle runs the posted removal, so the next test starts with no fragment.
        GpmWebView.close(activity)
        idle()
    }

    /**
     * Runs queued main-thread work, such as fragment transactions and runOnUiThread posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Flattens the view tree, listing parents before their children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun shown(): List<View> = views(activity.findViewById<View>(android.R.id.content)!!)

    /**
     * single fails the test unless exactly one WebView is showing.
     */
    private fun webView() = shown().filterIsInstance<WebView>().single()

    private fun button(word: String) = shown().filterIsInstance<Button>().single { it.text == word }

    /**
     * Idles before returning, so the fragment's view and its WebView exist.
     */
    private fun open(configuration: GpmWebViewConfiguration? = null, schemes: List<String>? = null): WebView {
        GpmWebView.showUrl(activity, url, configuration, schemes, callback)
        idle()
        return webView()
    }

    @Test
    fun showUrlOpensStyledByItsConfiguration() {
        val configuration = GpmWebViewConfiguration.Builder()
            .orientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).isClearCache(true).backgroundColor(Color.BLACK)
            .title("Home").navigationBarColor(Color.RED).isBackButtonVisible(false).isForwardButtonVisible(true)
            .isCloseButtonVisible(true).supportMultipleWindows(true).userAgentString("HomeRC").addJavascript("init()")
            .hasSize(true).sizeWidth(300).sizeHeight(200).build()
        val webView = open(configuration)

        // Exactly one OPEN and no error.
        assertEquals(listOf("OPEN"), events)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(GpmWebView.isActive())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertEquals(Color.BLACK, shadowOf(webView).backgroundColor)
        assertEquals("HomeRC", webView.settings.userAgentString)
        assertTrue(webView.settings.supportMultipleWindows())
        assertTrue(webView.settings.javaScriptEnabled)
        // The title is the only TextView that is not a Button.
        assertEquals("Home", shown().filterIsInstance<TextView>().single { it !is Button }.text)
        assertEquals(View.GONE, button("Back").visibility)
        assertEquals(View.VISIBLE, button("Forward").visibility)
        assertEquals(View.VISIBLE, button("Close").visibility)
        assertEquals(300, GpmWebView.getWidth())
        assertEquals(200, GpmWebView.getHeight())
        // Fires the page-finished hook by hand; the configured script must then be the last one
        // evaluated.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertEquals("init()", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun showHtmlFileAndShowHtmlString() {
        GpmWebView.showHtmlFile(activity, "file:///android_asset/index.html", null, null, callback)
        idle()
        assertEquals("file:///android_asset/index.html", shadowOf(webView()).lastLoadedUrl)
        GpmWebView.close(activity)
        idle()

        GpmWebView.showHtmlString(activity, "<p>Hi</p>", null, null, callback)
        idle()
        assertEquals("<p>Hi</p>", shadowOf(webView()).lastLoadDataWithBaseURL.data)
        // Each open raises OPEN, and the close between them raises CLOSE.
        assertEquals(listOf("OPEN", "CLOSE", "OPEN"), events)
    }

    @Test
    fun badInputsAndASecondOpenAnswerOpenWithAnError() {
        // Rejected inputs: a non-http scheme, an empty host, a file outside the assets, an empty
        // string and a scheme-less URL.
        GpmWebView.showUrl(activity, "ftp://example.com/", null, null, callback)
        GpmWebView.showUrl(activity, "https://", null, null, callback)
        GpmWebView.showHtmlFile(activity, "file:///sdcard/index.html", null, null, callback)
        GpmWebView.showHtmlString(activity, "", null, null, callback)
        GpmWebView.showSafeBrowsing(activity, "example.com", null, callback)
        // The errors arrive without idling the looper, and none of the calls opens a WebView.
        assertEquals(List(5) { "OPEN ${GpmWebViewErrorCode.INVALID_URL.value}" }, events)
        assertFalse(GpmWebView.isActive())

        open()
        // A second open answers ALREADY_OPEN and leaves the first page loaded.
        GpmWebView.showUrl(activity, url, null, null, callback)
        assertEquals("OPEN ${GpmWebViewErrorCode.ALREADY_OPEN.value}", events.last())
        assertEquals(url, shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun closeRemovesTheWebView() {
        open()
        GpmWebView.close(activity)
        idle()
        assertEquals(listOf("OPEN", "CLOSE"), events)
        assertFalse(GpmWebView.isActive())
        // The WebView is gone from the content tree after the removal runs.
        assertTrue(shown().none { it is WebView })
    }

    @Test
    fun historyNavigation() {
        val webView = open()
        // One history entry leaves nothing to go back to; a second makes canGoBack true.
        shadowOf(webView).pushEntryToHistory(url)
        assertFalse(GpmWebView.canGoBack())
        shadowOf(webView).pushEntryToHistory("https://example.com/next")
        assertTrue(GpmWebView.canGoBack())
        GpmWebView.goBack(activity)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // After one goBack, the second entry lies ahead.
        assertTrue(GpmWebView.canGoForward())
        GpmWebView.goForward(activity)
        assertEquals(1, shadowOf(webView).goForwardInvocations)
    }

    @Test
    fun backButtonGoesBackThenClosesUnlessThePageCloses() {
        val webView = open()
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory("https://example.com/next")
        // The first click has history and goes back; the second, at the start of history, closes.
        button("Back").performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        button("Back").performClick()
        assertEquals(listOf("OPEN", "CLOSE"), events)
        // Runs the posted removal before opening again.
        idle()

        // When the page is left to close itself, Back at the start of history keeps the WebView
        // open.
        open(GpmWebViewConfiguration.Builder().isBackButtonCloseCallbackUsed(true).build())
        button("Back").performClick()
        assertTrue(GpmWebView.isActive())
    }

    @Test
    fun positionSizeAndMargins() {
        open()
        GpmWebView.setPosition(activity, 10, 20)
        GpmWebView.setSize(activity, 300, 200)
        // The size reads back only after this layout pass.
        idle()
        assertEquals(listOf(10, 20, 300, 200), listOf(GpmWebView.getX(), GpmWebView.getY(), GpmWebView.getWidth(), GpmWebView.getHeight()))
        // Position (0,0) zeroes the translation, so the margins alone give x 5 and y 6.
        GpmWebView.setPosition(activity, 0, 0)
        GpmWebView.setMargins(activity, 5, 6, 7, 8)
        idle()
        assertEquals(listOf(5, 6), listOf(GpmWebView.getX(), GpmWebView.getY()))
    }

    @Test
    fun executeJavaScript() {
        val webView = open()
        GpmWebView.executeJavaScript(activity, "alert(1)")
        assertEquals("alert(1)", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun setOrientation() {
        GpmWebView.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        // With nothing open, the call leaves the activity's orientation unchanged.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        open()
        GpmWebView.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun openWebBrowser() {
        GpmWebView.openWebBrowser(activity, url)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun customSchemesRaiseSchemeThenRunTheirCommands() {
        // Each entry joins a scheme, a command and an optional argument with |. The last entry
        // gives an unknown command for a scheme that also has a valid one.
        val configuration = GpmWebViewConfiguration.Builder().schemeCommandList(
            listOf("homerc://load|loadUrl|https://example.com/other", "homerc://js|executeJavascript|done()", "homerc://close|close", "homerc://js|unknown")
        ).build()
        val webView = open(configuration, listOf("homerc://load", "homerc://js", "homerc://close"))
        val client = shadowOf(webView).webViewClient

        // An ordinary https link returns false and loads normally. Schemes still match with a
        // query attached and in upper case.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "homerc://load?x=1"))
        assertEquals("https://example.com/other", shadowOf(webView).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(webView, "HOMERC://js"))
        assertEquals("done()", shadowOf(webView).lastEvaluatedJavascript)
        assertTrue(client.shouldOverrideUrlLoading(webView, "homerc://close"))
        // SCHEME events carry the URL exactly as given, and the close command adds CLOSE after its
        // SCHEME.
        assertEquals(listOf("OPEN", "SCHEME homerc://load?x=1", "SCHEME HOMERC://js", "SCHEME homerc://close", "CLOSE"), events)
    }

    @Test
    fun showSafeBrowsingOpensACustomTabInTheBarColour() {
        GpmWebView.showSafeBrowsing(activity, url, GpmSafeBrowsingConfiguration.Builder().navigationBarColor(Color.RED).build(), callback)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(url, intent.dataString)
        // The session extra marks the intent as a Custom Tab launch.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(Color.RED, intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        assertEquals(listOf("OPEN"), events)

        // With no configuration and no callback, the Builder's default toolbar colour applies and
        // nothing is reported.
        GpmWebView.showSafeBrowsing(activity, url, null, null)
        assertEquals(Color.parseColor("#4B96E6"), shadowOf(activity).nextStartedActivity.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
    }

    @Test
    fun exceptionReportsNestedCausesAsJson() {
        // The inner exception wraps an IOException that wraps an IllegalStateException, giving
        // four nested levels.
        val inner = GpmWebViewException("WebViewManager", GpmWebViewErrorCode.ALREADY_OPEN, "WebView already open.", IOException("disk", IllegalStateException("root")))
        val outer = GpmWebViewException("Game", GpmWebViewErrorCode.INVALID_URL, "Open failed.", inner)
        val json = outer.toJson()
        assertEquals("Game", json.getString("domain"))
        assertEquals(GpmWebViewErrorCode.INVALID_URL.value, json.getInt("code"))
        val error = json.getJSONObject("error")
        assertEquals("WebViewManager", error.getString("domain"))
        val io = error.getJSONObject("error")
        // A cause that is not a GpmWebViewException reports its class as domain and -1 as code.
        assertEquals("class java.io.IOException", io.getString("domain"))
        assertEquals(-1, io.getInt("code"))
        assertEquals("root", io.getJSONObject("error").getString("message"))
        assertEquals(json.toString(), outer.toString())
        // The details describe the direct cause. A GpmWebViewException gives its domain, code and
        // message; any other cause gives an empty domain, code 0 and its message.
        assertEquals(listOf("WebViewManager", GpmWebViewErrorCode.ALREADY_OPEN.value, "WebView already open."),
            listOf(outer.detailDomain, outer.detailCode, outer.detailMessage))
        assertEquals(listOf("", 0, "disk"), listOf(inner.detailDomain, inner.detailCode, inner.detailMessage))

        // A null message becomes empty, and with no cause the JSON has no error key.
        val plain = GpmWebViewException("Game", GpmWebViewErrorCode.INVALID_URL, null as String?)
        assertEquals("", plain.message)
        assertFalse(plain.toJson().has("error"))
        assertNull(plain.cause)
    }
}
