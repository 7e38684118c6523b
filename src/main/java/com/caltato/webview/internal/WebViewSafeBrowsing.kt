/*
 * showUrl validates the URL and then either reports an error or launches a Custom Tab, telling the
 * optional callback which happened. There is no state between calls.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.net.Uri
import android.webkit.URLUtil
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.caltato.webview.GpmSafeBrowsingConfiguration
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException

/**
 * Opens a URL in a Custom Tab, whose toolbar takes the configuration's navigation bar colour, or
 * the Builder's default without a configuration.
 */
object WebViewSafeBrowsing {

    private val TAG = "WebViewSafeBrowsing"

    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmSafeBrowsingConfiguration?,
        callback: GpmWebViewCallback?
    ) {
        val uri = Uri.parse(url)
        // Only http or https URLs with a non-empty host pass: a scheme with nothing after it fails
        // on the host, an ftp URL fails on the scheme, and a bare host name fails on both.
        if (!URLUtil.isNetworkUrl(url) || uri.host.isNullOrEmpty()) {
            Logger.w(TAG, "Invalid URL. ($url)")

            // The error arrives as an OPEN event with null data and an INVALID_URL exception, and
            // nothing is launched.
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN, null, GpmWebViewException(
                    "WebViewSafeBrowsing", GpmWebViewErrorCode.INVALID_URL, "Invalid URL."
                )
            )
            return
        }

        // A null configuration falls back to a default-built one, so a colour is always set.
        val color = (configuration ?: GpmSafeBrowsingConfiguration.Builder().build()).navigationBarColor
        CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(color).build())
            .build().launchUrl(activity, uri)
        // OPEN is raised as soon as launchUrl returns, not when the page loads.
        callback?.onEvent(GpmWebViewCallbackType.OPEN, null, null)
    }
}
