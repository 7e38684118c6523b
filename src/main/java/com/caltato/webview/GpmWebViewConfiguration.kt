/*
 * Collects the settings for showing a GpmWebView: its style, orientation, cookie and cache
 * clearing, colors, navigation bar buttons, user agent, injected JavaScript, optional position,
 * size and margins, and allowed URL schemes. The constructor is private, so callers set only the
 * values they need on a Builder and then call build() to get a configuration. Each Builder starts
 * from fixed defaults, and build() copies its current fields into a new instance. The properties
 * stay var, so a built configuration can still be changed afterwards. It implements Serializable
 * so it can be passed around in serialized form.
 */
package com.caltato.webview

import android.content.pm.ActivityInfo
import android.graphics.Color
import java.io.Serializable

/**
 * Hosting GpmWebView class configuration.
 */
data class GpmWebViewConfiguration private constructor(
    /**
     * GpmWebView style
     */
    var style: GpmWebViewStyle,

    /**
     * Screen orientation
     * @see {@link ActivityInfo}
     */
    var orientation: Int,

    /**
     * Whether clear cookie on opening or not
     */
    var isClearCookie: Boolean,

    /**
     * Whether clear cache on opening or not
     */
    var isClearCache: Boolean,

    /**
     * GpmWebView background color
     */
    var backgroundColor: Int,

    /**
     * Whether to display the navigation bar
     */
    var isNavigationBarVisible: Boolean,

    /**
     * Navigation bar title string
     */
    var title: String?,

    /**
     * Whether to display the back button
     */
    var isBackButtonVisible: Boolean,

    /**
     * Whether to display the forward button
     */
    var isForwardButtonVisible: Boolean,

    /**
     * Whether to display the close button
     */
    var isCloseButtonVisible: Boolean,

    /**
     * Navigation bar color
     */
    var navigationBarColor: Int,

    /**
     * Whether to allow multiple windows
     */
    var supportMultipleWindows: Boolean,

    /**
     * Custom user agent string.
     */
    var userAgentString: String?,

    /**
     * Custom JavaScript.
     */
    var addJavascript: String?,

    /**
     * Whether to specify position on opening
     */
    var hasPosition: Boolean,

    /**
     * Original point x
     */
    var positionX: Int,

    /**
     * Original point y
     */
    var positionY: Int,

    /**
     * Whether to specify size on opening
     */
    var hasSize: Boolean,

    /**
     * Width of the webview
     */
    var sizeWidth: Int,

    /**
     * Height of the webview
     */
    var sizeHeight: Int,

    /**
     * Whether to specify margins on opening
     */
    var hasMargins: Boolean,

    /**
     * Margin left
     */
    var marginsLeft: Int,

    /**
     * Margin top
     */
    var marginsTop: Int,

    /**
     * Margin right
     */
    var marginsRight: Int,

    /**
     * Margin bottom
     */
    var marginsBottom: Int,

    /**
     * Whether javascript call the close function if the back button is pressed or not
     */
    var isBackButtonCloseCallbackUsed: Boolean,

    /**
     * A list of URL scheme callback allowed to opening
     */
    var schemeCommandList: List<String>?
) : Serializable {

    /**
     * Accumulates settings in its own private fields and hands them to the private constructor in
     * build(). Every setter changes one field and returns the same Builder so calls can be
     * chained. Calling a setter again overwrites the earlier value.
     */
    class Builder {
        private var style: GpmWebViewStyle
        private var orientation: Int
        private var isClearCookie: Boolean
        private var isClearCache: Boolean
        private var backgroundColor: Int
        private var isNavigationBarVisible: Boolean
        /**
         * Null means no title was set; title, userAgentString, addJavascript and schemeCommandList
         * all default to null because init never assigns them.
         */
        private var title: String? = null
        private var backButtonVisible: Boolean
        private var forwardButtonVisible: Boolean
        private var closeButtonVisible: Boolean
        private var navigationBarColor: Int
        private var supportMultipleWindows: Boolean
        private var userAgentString: String? = null
        private var addJavascript: String? = null
        /**
         * Named isHasPosition here but passed to the hasPosition property in build(); the same
         * holds for isHasSize and isHasMargins.
         */
        private var isHasPosition: Boolean
        private var positionX: Int
        private var positionY: Int
        private var isHasSize: Boolean
        private var sizeWidth: Int
        private var sizeHeight: Int
        private var isHasMargins: Boolean
        private var marginsLeft: Int
        private var marginsTop: Int
        private var marginsRight: Int
        private var marginsBottom: Int
        private var isBackButtonCloseCallbackUsed: Boolean
        private var schemeCommandList: List<String>? = null

        /**
         * Assigns every non-null field so that a bare Builder().build() already gives a
         * fullscreen, landscape, white view with a visible navigation bar and back button, and
         * with forward and close buttons hidden.
         */
        init {
            style = GpmWebViewStyle.FULLSCREEN
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            isClearCookie = false
            isClearCache = false
            backgroundColor = Color.WHITE
            isNavigationBarVisible = true
            backButtonVisible = true
            forwardButtonVisible = false
            closeButtonVisible = false
            // Parsed from a hex string each time a Builder is created, so the default bar color is
            // an ARGB Int like the other color fields.
            navigationBarColor = Color.parseColor("#4B96E6")
            supportMultipleWindows = false
            // Position, size and margins are off by default; their coordinates start at zero and
            // matter only once the matching has flag is turned on.
            isHasPosition = false
            positionX = 0
            positionY = 0
            isHasSize = false
            sizeWidth = 0
            sizeHeight = 0
            isHasMargins = false
            marginsLeft = 0
            marginsTop = 0
            marginsRight = 0
            marginsBottom = 0
            isBackButtonCloseCallbackUsed = false
        }

        fun style(style: GpmWebViewStyle): Builder {
            this.style = style
            return this
        }

        /**
         * Takes any Int with no check, so the caller must pass one of the ActivityInfo screen
         * orientation constants.
         */
        fun orientation(orientation: Int): Builder {
            this.orientation = orientation
            return this
        }

        fun isClearCookie(clearCookie: Boolean): Builder {
            isClearCookie = clearCookie
            return this
        }

        fun isClearCache(clearCache: Boolean): Builder {
            isClearCache = clearCache
            return this
        }

        fun backgroundColor(backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        fun isNavigationBarVisible(navigationBarVisible: Boolean): Builder {
            isNavigationBarVisible = navigationBarVisible
            return this
        }

        fun title(title: String?): Builder {
            this.title = title
            return this
        }

        fun isBackButtonVisible(backButtonVisible: Boolean): Builder {
            this.backButtonVisible = backButtonVisible
            return this
        }

        fun isForwardButtonVisible(forwardButtonVisible: Boolean): Builder {
            this.forwardButtonVisible = forwardButtonVisible
            return this
        }

        fun isCloseButtonVisible(closeButtonVisible: Boolean): Builder {
            this.closeButtonVisible = closeButtonVisible
            return this
        }

        fun navigationBarColor(navigationBarColor: Int): Builder {
            this.navigationBarColor = navigationBarColor
            return this
        }

        fun supportMultipleWindows(supportMultipleWindows: Boolean): Builder {
            this.supportMultipleWindows = supportMultipleWindows
            return this
        }

        /**
         * Null keeps whatever user agent the view would otherwise use; the Builder does not
         * inspect the string.
         */
        fun userAgentString(userAgentString: String?): Builder {
            this.userAgentString = userAgentString
            return this
        }

        fun addJavascript(javaScript: String?): Builder {
            addJavascript = javaScript
            return this
        }

        /**
         * Only this flag turns on positioning; positionX and positionY do not set it. For example,
         * positionX(100) without hasPosition(true) leaves hasPosition false in the built
         * configuration.
         */
        fun hasPosition(hasPosition: Boolean): Builder {
            isHasPosition = hasPosition
            return this
        }

        /**
         * Stores the value as given, with no bounds check, so negative or very large coordinates
         * pass through unchanged.
         */
        fun positionX(positionX: Int): Builder {
            this.positionX = positionX
            return this
        }

        fun positionY(positionY: Int): Builder {
            this.positionY = positionY
            return this
        }

        /**
         * As with hasPosition, sizeWidth and sizeHeight are ignored in the built flags unless this
         * is set to true; a 0×0 size with hasSize(true) is accepted as is.
         */
        fun hasSize(hasSize: Boolean): Builder {
            isHasSize = hasSize
            return this
        }

        fun sizeWidth(sizeWidth: Int): Builder {
            this.sizeWidth = sizeWidth
            return this
        }

        fun sizeHeight(sizeHeight: Int): Builder {
            this.sizeHeight = sizeHeight
            return this
        }

        /**
         * Turns on all four margins together; there is no per-side flag, so sides that were not
         * set stay at 0.
         */
        fun hasMargins(hasMargins: Boolean): Builder {
            isHasMargins = hasMargins
            return this
        }

        fun marginsLeft(marginsLeft: Int): Builder {
            this.marginsLeft = marginsLeft
            return this
        }

        fun marginsTop(marginsTop: Int): Builder {
            this.marginsTop = marginsTop
            return this
        }

        fun marginsRight(marginsRight: Int): Builder {
            this.marginsRight = marginsRight
            return this
        }

        fun marginsBottom(marginsBottom: Int): Builder {
            this.marginsBottom = marginsBottom
            return this
        }

        /**
         * Stored only as a flag here; whether the back button triggers a JavaScript close callback
         * depends on whoever reads the configuration.
         */
        fun isBackButtonCloseCallbackUsed(backButtonCloseCallbackUsed: Boolean): Builder {
            isBackButtonCloseCallbackUsed = backButtonCloseCallbackUsed
            return this
        }

        /**
         * The list reference is kept as given, not copied, so later changes to a mutable list also
         * show up in every configuration built from this Builder.
         */
        fun schemeCommandList(schemeCommandList: List<String>?): Builder {
            this.schemeCommandList = schemeCommandList
            return this
        }

        /**
         * Can be called more than once; each call makes a new instance from the values current at
         * that moment. Later setter calls do not affect instances built earlier, except through
         * the shared schemeCommandList reference.
         */
        fun build(): GpmWebViewConfiguration {
            // Arguments are positional and must follow the constructor's parameter order exactly.
            // Many neighbors share a type (several Booleans and several Ints), so swapping two of
            // them would still compile but would silently put values into the wrong properties.
            return GpmWebViewConfiguration(
                style,
                orientation,
                isClearCookie,
                isClearCache,
                backgroundColor,
                isNavigationBarVisible,
                title,
                backButtonVisible,
                forwardButtonVisible,
                closeButtonVisible,
                navigationBarColor,
                supportMultipleWindows,
                userAgentString,
                addJavascript,
                isHasPosition,
                positionX,
                positionY,
                isHasSize,
                sizeWidth,
                sizeHeight,
                isHasMargins,
                marginsLeft,
                marginsTop,
                marginsRight,
                marginsBottom,
                isBackButtonCloseCallbackUsed,
                schemeCommandList
            )
        }
    }
}
