/*
 * Exposes the backButton property of one WebViewFragment as a bound mutable property reference, so
 * get and set act on that fragment.
 */
package com.caltato.webview.internal

import android.view.View
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Typed reference to WebViewFragment.backButton (View).
 */
internal class BackButtonReference(
    fragment: WebViewFragment
) : MutablePropertyReference0Impl(
    fragment, WebViewFragment::class.java,
    "backButton", "getBackButton()Landroid/view/View;",
    0
) {
    override fun get(): Any? = (receiver as WebViewFragment).backButton
    /**
     * Null passes the cast and clears the property, while a value that is not a View throws
     * ClassCastException.
     */
    override fun set(value: Any?) { (receiver as WebViewFragment).backButton = value as View? }
}
