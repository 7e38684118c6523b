/*
 * Exposes the forwardButton property of one WebViewFragment as a bound mutable property reference,
 * so get and set act on that fragment.
 */
package com.caltato.webview.internal

import android.view.View
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Typed reference to WebViewFragment.forwardButton (View).
 */
internal class ForwardButtonReference(
    fragment: WebViewFragment
) : MutablePropertyReference0Impl(
    fragment, WebViewFragment::class.java,
    "forwardButton", "getForwardButton()Landroid/view/View;",
    0
) {
    /**
     * The cast holds because receiver is the fragment passed to the constructor.
     */
    override fun get(): Any? = (receiver as WebViewFragment).forwardButton
    override fun set(value: Any?) { (receiver as WebViewFragment).forwardButton = value as View? }
}
