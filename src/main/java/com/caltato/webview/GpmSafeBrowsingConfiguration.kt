/*
 * Holds the serializable navigation bar colour for the safe browsing screen, built through
 * Builder, whose colour stays at a fixed default unless navigationBarColor is called before build.
 */
package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

data class GpmSafeBrowsingConfiguration private constructor(var navigationBarColor: Int): Serializable {
    class Builder {
        private var navigationBarColor: Int = Color.parseColor("#4B96E6")

        fun navigationBarColor(navigationBarColor: Int): Builder {
            this.navigationBarColor = navigationBarColor
            return this
        }

        fun build(): GpmSafeBrowsingConfiguration {
            return GpmSafeBrowsingConfiguration(navigationBarColor)
        }
    }
}
