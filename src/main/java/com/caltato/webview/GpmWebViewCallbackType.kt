/*
 * Kinds of event a callback receives: opening, closing, and a matched custom scheme.
 */
package com.caltato.webview

enum class GpmWebViewCallbackType {
    OPEN,
    CLOSE,
    SCHEME
}
