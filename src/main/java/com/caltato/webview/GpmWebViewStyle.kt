/*
 * Display styles for the WebView; FULLSCREEN is the only one.
 */
package com.caltato.webview

enum class GpmWebViewStyle {
    FULLSCREEN
}
