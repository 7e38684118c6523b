package com.caltato.webview.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Single process-wide state: at most one WebView is tracked at a time, and the callback and scheme
 * lists belong to that WebView until closeProcess clears them.
 */
object WebViewManager {

    private val TAG = "WebViewManager"

    /**
     * Held weakly, so this object never keeps the fragment alive; once it is collected, every call
     * here treats the WebView as closed.
     */
    private var webFragment: WeakReference<WebViewFragment>? = null
    private var eventCallback: GpmWebViewCallback? = null

    private var savedSchemeList: MutableList<String>? = null
    private var savedSchemeCommandList: MutableList<String>? = null

    /**
     * URL을 WebView로 오픈한다.
     *
     * @param activity 액티비티
     * @param url (필수) 웹뷰를 구동시킬 URL
     * @param configuration (옵션) 웹뷰 Configuration
     * @param schemeList (옵션) 커스텀 스킴 지정 목록
     * @param callback (옵션) 이벤트 콜백
     */
    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {

        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(TAG, "The custom scheme should be started by 'http://' or 'https://'.  ($url)")

            callback?.onEvent(
                GpmWebViewCallbackType.OPEN, null, GpmWebViewException(
                    "WebViewManager", GpmWebViewErrorCode.INVALID_URL, "Invalid URL."
                )
            )
            return
        }

        val uri = Uri.parse(url)
        if (uri.host.isNullOrEmpty()) {
            Logger.w(TAG, "URL host is empty. ($url)")

            callback?.onEvent(
                GpmWebViewCallbackType.OPEN, null, GpmWebViewException(
                    "WebViewManager", GpmWebViewErrorCode.INVALID_URL, "Invalid URL."
                )
            )
            return
        }

        val bundle = Bundle()
        bundle.putString("url", url)

        configuration?.let {
            bundle.putSerializable("configuration", it)
        }

        // The scheme list comes from the argument, while the command list comes from the
        // configuration, so commands are null without a configuration.
        showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, callback)
    }

    /**
     * assets에 존재하는 HTML 파일을 WebView로 오픈한다.
     *
     * @param activity 액티비티
     * @param filepath (필수) assets에 존재하는 HTML 파일 경로
     * @param configuration (옵션) 웹뷰 Configuration
     * @param schemeList (옵션) 커스텀 스킴 지정 목록
     * @param callback (옵션) 이벤트 콜백
     */
    fun showHtmlFile(
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {

        if (!URLUtil.isAssetUrl(filepath)) {
            Logger.w(TAG, "The custom scheme should be started by 'file:///android_asset/'.  ($filepath)")

            callback?.onEvent(
                GpmWebViewCallbackType.OPEN, null, GpmWebViewException(
                    "WebViewManager", GpmWebViewErrorCode.INVALID_URL, "Invalid file path."
                )
            )
            return
        }

        val bundle = Bundle()
        bundle.putString("url", filepath)

        configuration?.let {
            bundle.putSerializable("configuration", it)
        }

        showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, callback)
    }

    /**
     * Html string 데이터를 WebView로 오픈한다.
     *
     * @param activity 액티비티
     * @param htmlString (필수) html string 데이터
     * @param configuration (옵션) 웹뷰 Configuration
     * @param schemeList (옵션) 커스텀 스킴 지정 목록
     * @param callback (옵션) 이벤트 콜백
     */
    fun showHtmlString(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {

        // Only the empty string is rejected; whitespace-only HTML is accepted. It reuses the
        // INVALID_URL code.
        if (htmlString.isEmpty()) {
            Logger.w(TAG, "Invalid HTML string.")

            callback?.onEvent(
                GpmWebViewCallbackType.OPEN, null, GpmWebViewException(
                    "WebViewManager", GpmWebViewErrorCode.INVALID_URL, "Invalid HTML string."
                )
            )
            return
        }

        val bundle = Bundle()
        bundle.putString("htmlString", htmlString)
        // Only this entry point sets loadType; the URL and asset-file paths send just "url".
        bundle.putString("loadType", WebViewLoadType.HTML_STRING.value)

        configuration?.let {
            bundle.putSerializable("configuration", it)
        }

        showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, callback)
    }

    /**
     * WebView를 종료 시킨다.
     */
    fun close(activity: Activity) {
        getWebViewFragment()?.closeFragment()
    }

    /**
     * WebView의 활성화 여부를 반환한다.
     *
     * @return Returns true if WebView is active. False otherwise.
     */
    fun isActive(): Boolean {
        // Without a tracked fragment this returns false; the getters below return 0 the same way,
        // and all are read on the calling thread.
        return getWebViewFragment()?.isActive() ?: false
    }

    /**
     * WebView가 BACK하는 게 가능한지 반환한다.
     *
     * @return Returns true if the WebView can go back, otherwise returns false.
     */
    fun canGoBack(): Boolean {
        return getWebViewFragment()?.canGoBack() ?: false
    }

    /**
     * WebView가 FORWARD하는 게 가능한지 반환한다.
     *
     * @return Returns true if the WebView can go forward, otherwise returns false.
     */
    fun canGoForward(): Boolean {
        return getWebViewFragment()?.canGoForward() ?: false
    }

    /**
     * WebView에서 BACK 기능을 실행시킨다.
     */
    fun goBack(activity: Activity) {
        activity.runOnUiThread { getWebViewFragment()?.goBack() }
    }

    /**
     * WebView에서 FORWARD 기능을 실행시킨다.
     */
    fun goForward(activity: Activity) {
        activity.runOnUiThread { getWebViewFragment()?.goForward() }
    }

    /**
     * WebView의 위치를 지정한다.
     *
     * @param activity 액티비티
     * @param x 상단 좌표값(px 적용)
     * @param y 좌측 좌표값(px 적용)
     */
    fun setPosition(activity: Activity, x: Int, y: Int) {
        activity.runOnUiThread { getWebViewFragment()?.setPosition(x, y) }
    }

    /**
     * WebView의 크기를 지정한다.
     *
     * @param activity 액티비티
     * @param width 가로길이(px 적용)
     * @param height 세로길이(px 적용)
     */
    fun setSize(activity: Activity, width: Int, height: Int) {
        activity.runOnUiThread { getWebViewFragment()?.setSize(width, height) }
    }

    /**
     * WebView의 여백을 지정한다.
     *
     * @param activity 액티비티
     * @param left 좌측 여백(px 적용)
     * @param top 상단 여백(px 적용)
     * @param right 우측 여백(px 적용)
     * @param bottom 하단 여백(px 적용)
     */
    fun setMargins(
        activity: Activity,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        activity.runOnUiThread { getWebViewFragment()?.setMargins(left, top, right, bottom) }
    }

    /**
     * WebView의 상단 x 좌표값을 반환한다.(px 적용)
     *
     * @return webview x
     */
    fun getX(): Int {
        return getWebViewFragment()?.getX() ?: 0
    }

    /**
     * WebView의 좌측 y 좌표값을 반환한다.(px 적용)
     *
     * @return webview y
     */
    fun getY(): Int {
        return getWebViewFragment()?.getY() ?: 0
    }

    /**
     * WebView의 가로 크기값을 반환한다.(px 적용)
     *
     * @return webview width
     */
    fun getWidth(): Int {
        return getWebViewFragment()?.getWidth() ?: 0
    }

    /**
     * WebView의 세로 크기값을 반환한다.(px 적용)
     *
     * @return webview height
     */
    fun getHeight(): Int {
        return getWebViewFragment()?.getHeight() ?: 0
    }

    /**
     * WebView에 JavaScript 실행시킨다.
     *
     * @param jsString 실행할 자바스크립트 문자열
     */
    fun evaluateJavaScript(activity: Activity, jsString: String) {
        activity.runOnUiThread { getWebViewFragment()?.evaluateJavaScript(jsString) }
    }

    /**
     * Web Browser를 실행 시킨다.
     */
    fun openWebBrowser(activity: Activity, url: String) {
        try {
            val uri: Uri = Uri.parse(url) ?: run {
                Logger.w(TAG, "scheme Syntax exception : $url")
                return
            }

            Logger.d(TAG, "openWebBrowser : $url")
            // With no app to handle the intent, startActivity throws; the catch below only logs
            // it.
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG, "Exception : " + e.message.toString())
        }
    }

    /**
     * Scheme URL 처리를 위해서 WebViewClient 에서의 이벤트 실행을 중단할 필요가 있는지 반환한다.
     *
     * @param url 커스텀 스킴 URL
     * @result Returns true, you need to scheme event process, otherwise returns false.
     */
    fun shouldHandleCustomSchemeForEvent(url: String): Boolean {
        Logger.d(TAG, "shouldHandleCustomScheme : $url")

        val schemeList = savedSchemeList ?: return false
        for (i in schemeList.indices) {
            if (url.lowercase(Locale.getDefault()).startsWith(schemeList[i].lowercase(Locale.getDefault()))) {
                // The SCHEME event reaches the caller before any configured command runs.
                eventCallback?.onEvent(GpmWebViewCallbackType.SCHEME, url, null)

                // Scheme 기능 수행
                customSchemePostCommand(schemeList[i])
                return true
            }
        }
        return false
    }

    /**
     * Each command entry is "scheme|command|argument" split on '|'. Every entry whose first field
     * equals the matched scheme runs, in list order. Entries with fewer than two fields or an
     * unknown command are ignored. Fields after the third are dropped, so an argument containing
     * '|' is cut short.
     */
    private fun customSchemePostCommand(scheme: String) {
        savedSchemeCommandList?.let { schemeCommandList ->
            for (i in schemeCommandList.indices) {
                // 형식: "scheme|command|argument"
                schemeCommandList[i].split("|").let { schemeCommand ->
                    if (schemeCommand.size >= 2) {
                        // This compares against the matched schemeList entry, not the full URL, so
                        // the first field must repeat that entry exactly, apart from case.
                        if (scheme.equals(schemeCommand[0], ignoreCase = true)) {
                            when (schemeCommand[1]) {
                                "close" -> {
                                    getWebViewFragment()?.getActivity()?.let { close(it) }
                                }

                                "loadUrl" -> {
                                    if (schemeCommand.size > 2) {
                                        // Called directly on the current thread, unlike
                                        // executeJavascript, which goes through runOnUiThread.
                                        getWebViewFragment()?.loadUrl(schemeCommand[2])
                                    }
                                }

                                "executeJavascript" -> {
                                    if (schemeCommand.size > 2) {
                                        getWebViewFragment()?.getActivity()?.let {
                                            evaluateJavaScript(it, schemeCommand[2])
                                        }
                                    }
                                }

                                else -> {}
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * WebView를 종료한다.
     *
     * @param error(옵션) 오류 객체
     */
    fun closeProcess(error: GpmWebViewException?) {
        Logger.d(TAG, "closeProcess : $error")

        // The callback runs before state is cleared, so during it the fragment and scheme lists
        // are still in place and showWebView would still report ALREADY_OPEN.
        eventCallback?.onEvent(GpmWebViewCallbackType.CLOSE, null, error)

        savedSchemeCommandList = null
        savedSchemeList = null

        eventCallback = null
        webFragment = null
    }

    /**
     * Callback을 호출한다.
     *
     * @param eventType 이벤트 타입
     * @param data 콜백 데이터
     * @param exception 오류 객체
     */
    fun raiseCallback(
        eventType: GpmWebViewCallbackType,
        data: String?, exception: GpmWebViewException?
    ) {
        eventCallback?.onEvent(eventType, data, exception)
    }

    /**
     * Step 1. WebView Frament를 보여준다.
     *
     * @param activity 액티비티
     * @param bundle 번들
     * @param schemeList 커스텀 스킴 지정 목록
     * @param schemeCommandList 커스텀 스킴에 따른 처리 목록
     * @param callback 콜백 리시버
     */
    private fun showWebView(
        activity: Activity,
        bundle: Bundle,
        schemeList: List<String>? = null,
        schemeCommandList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {

        // Only one WebView at a time. A second open is answered with an OPEN error and leaves the
        // current callback and lists untouched.
        if (getWebViewFragment() != null) {
            Logger.w(TAG, "WebView already open.")

            callback?.onEvent(
                GpmWebViewCallbackType.OPEN, null, GpmWebViewException(
                    "WebViewManager", GpmWebViewErrorCode.ALREADY_OPEN, "WebView already open."
                )
            )
            return
        }

        // 콜백 객체 임시 저장
        eventCallback = callback
        // A null list leaves any previously saved list in place; only closeProcess resets both to
        // null.
        setSchemeEvent(schemeList, schemeCommandList)

        // 웹뷰 객체 생성
        // Held here until init hands it to the activity's fragment manager.
        val fragment = WebViewFragment()
        webFragment = WeakReference(fragment)
        fragment.init(activity, bundle)
    }

    /**
     * Step 2. Scheme 관련 목록을 저장한다.
     *
     * @param schemeList 커스텀 스킴 지정 목록
     * @param schemeCommandList 커스텀 스킴에 따른 처리 목록
     */
    private fun setSchemeEvent(
        schemeList: List<String>?,
        schemeCommandList: List<String>?
    ) {
        schemeList?.let {
            // Copied so later changes to the caller's list do not alter matching.
            savedSchemeList = it.toMutableList()
            for (i in savedSchemeList!!.indices) {
                Logger.d(TAG, "scheme add : " + savedSchemeList!![i])
            }
        }

        schemeCommandList?.let {
            savedSchemeCommandList = it.toMutableList()
            for (i in savedSchemeCommandList!!.indices) {
                Logger.d(TAG, "schemeCommand add : " + savedSchemeCommandList!![i])
            }
        }
    }

    /**
     * Set the orientation.
     *
     * @param activity 액티비티
     * @param orientation Either ActivityInfo.SCREEN_ORIENTATION_PORTRAIT=1, or ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE=0
     */
    fun setOrientation(activity: Activity, orientation: Int) {
        // A missing WebView is only logged here. Inside the posted block the fragment is looked up
        // again, in case it went away meanwhile.
        if (getWebViewFragment() == null) {
            Logger.w(TAG, "WebView instance is null.")
            return
        }

        activity.runOnUiThread { getWebViewFragment()?.setOrientation(orientation) }
    }

    internal fun getWebViewFragment(): WebViewFragment? {
        // Null when nothing was opened, after closeProcess, or after the fragment was collected.
        return if (webFragment == null) null else webFragment!!.get()
    }
}
