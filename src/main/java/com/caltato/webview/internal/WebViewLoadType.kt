/*
 * Defines web view load kinds with string tags; HTML_STRING maps to "htmlString".
 */
package com.caltato.webview.internal

enum class WebViewLoadType(val value: String) {
    HTML_STRING("htmlString")
}
