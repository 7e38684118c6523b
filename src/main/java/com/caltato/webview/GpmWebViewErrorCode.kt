/*
 * Error kinds, each carrying the integer code that an exception's JSON reports.
 */
package com.caltato.webview

enum class GpmWebViewErrorCode(val value: Int) {
    INVALID_URL(1),
    ALREADY_OPEN(2)
}
