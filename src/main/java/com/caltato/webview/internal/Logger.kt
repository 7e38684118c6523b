/*
 * Thin pass-through to android.util.Log at the debug, warning and error levels.
 */
package com.caltato.webview.internal

import android.util.Log

object Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
