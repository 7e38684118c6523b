/*
 * Defines a runtime exception that carries a domain string and a GpmWebViewErrorCode alongside the
 * usual message and cause, and renders itself as JSON. toJson writes the domain, code value and
 * message, then nests the cause chain under "error". A nested GpmWebViewException serialises
 * itself through its own toJson. Any other throwable gets its class name, code -1 and message, and
 * the recursion continues until a cause is null or refers to itself. toString returns that JSON
 * text, and the detail getters expose the direct cause.
 */
package com.caltato.webview

import android.content.ContentValues
import android.util.Log
import com.caltato.webview.internal.Logger
import org.json.JSONException
import org.json.JSONObject

class GpmWebViewException: RuntimeException {
    companion object {
        const val serialVersionUID: Long = 1L
        private const val DEFAULT_THROWABLE_ERROR_CODE: Int = -1
    }

    constructor(domain: String, code: GpmWebViewErrorCode, message: String?) : super(message) {
        this.domain = domain
        this.code = code
    }

    constructor(domain: String, code: GpmWebViewErrorCode, cause: Throwable?) : super(cause) {
        this.domain = domain
        this.code = code
    }

    /**
     * format!! throws when format is null. For example, "%s failed" with the argument "load"
     * becomes the message "load failed".
     */
    constructor(domain: String, code: GpmWebViewErrorCode, format : String?, vararg args: Any?): this(domain, code, String.format(format!!, *args))

    constructor(domain: String, code: GpmWebViewErrorCode, message: String?, cause: Throwable?) : super (message, cause) {
        this.domain = domain
        this.code = code
    }

    /**
     * Never null: a missing message from the superclass becomes an empty string.
     */
    override val message: String
        get() {
            return super.message ?: ""
        }

    val detailDomain: String
        get() {
            // The cause's domain is returned only when the cause is another GpmWebViewException;
            // any other cause, or none, yields an empty string.
            return if (cause != null && !isCauseIsMe() && cause is GpmWebViewException) (cause as GpmWebViewException).domain else ""
        }

    val detailCode: Int
        get() {
            // Falls back to 0 here, unlike the -1 that causeToJson writes for foreign throwables.
            return if (cause != null && !isCauseIsMe() && cause is GpmWebViewException) (cause as GpmWebViewException).code.value else 0
        }

    val detailMessage: String
        get() {
            // Unlike detailDomain and detailCode, this uses the message of any cause type, and is
            // empty when there is no cause or no message.
            return cause?.message.orEmpty()
        }

    private val domain: String
    private val code: GpmWebViewErrorCode

    fun toJson(): JSONObject {
        val result = JSONObject()
        try {
            result.put("domain", this.domain)
            result.put("code", this.code.value)
            result.put("message", this.message)

            // Without a usable cause, the result has only the domain, code and message keys.
            if (cause == null || isCauseIsMe()) {
                return result
            }
            cause?.let {
                result.put("error", causeToJson(it))
            }
        } catch (e : Exception) {
            // A JSON failure is logged, and the partly filled object is returned instead of being
            // thrown.
            Logger.e(ContentValues.TAG, Log.getStackTraceString(e))
        }
        return result
    }

    @Throws(JSONException::class)
    private fun causeToJson(throwable: Throwable): JSONObject {
        if (throwable is GpmWebViewException) {
            return throwable.toJson()
        }
        val result = JSONObject()
        // javaClass.toString() gives "class " plus the qualified name, for example "class
        // java.io.IOException".
        result.put("domain", throwable.javaClass.toString())
        result.put("code", DEFAULT_THROWABLE_ERROR_CODE)
        result.put("message", throwable.message)
        val throwableCause = throwable.cause
        // A null or self-referencing cause ends the recursion, so a cycle of one cannot loop
        // forever.
        if (throwableCause == null || throwableCause === throwable) {
            return result
        }
        result.put("error", causeToJson(throwableCause))
        return result
    }

    override fun toString(): String {
        // Printing or logging the exception therefore shows its JSON form rather than the default
        // throwable text.
        return toJson().toString()
    }

    private fun isCauseIsMe(): Boolean {
        return cause === this
    }
}
