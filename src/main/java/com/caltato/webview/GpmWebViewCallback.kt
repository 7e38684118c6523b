package com.caltato.webview

interface GpmWebViewCallback {
    /**
     * GpmWebViewCallbackType에 대한 이벤트 발생 시 호출
     * @param eventType 이벤트 타입
     * @param data 이벤트 데이터
     * @param exception 이벤트 예외
     */
    fun onEvent(eventType: GpmWebViewCallbackType, data: String?, exception: GpmWebViewException?) {}
}
