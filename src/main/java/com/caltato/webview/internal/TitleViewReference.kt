/*
 * Exposes the titleView property of one WebViewFragment, a TextView, as a mutable property
 * reference whose get and set go straight to that fragment.
 */
package com.caltato.webview.internal

import android.widget.TextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Typed reference to WebViewFragment.titleView (TextView).
 */
internal class TitleViewReference(
    fragment: WebViewFragment
) : MutablePropertyReference0Impl(
    fragment, WebViewFragment::class.java,
    "titleView", "getTitleView()Landroid/widget/TextView;",
    0
) {
    override fun get(): Any? = (receiver as WebViewFragment).titleView
    /**
     * Only null or a TextView can be set, and a plain View fails the cast with ClassCastException.
     */
    override fun set(value: Any?) { (receiver as WebViewFragment).titleView = value as TextView? }
}
