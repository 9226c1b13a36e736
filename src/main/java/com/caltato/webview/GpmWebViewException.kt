/*
 * Runtime exception that carries a domain string and a GpmWebViewErrorCode, and turns itself and
 * its chain of causes into nested JSON. toJson writes its own fields and passes any cause to
 * causeToJson, which keeps recursing under "error" keys. toString returns that JSON text. The
 * detail getters look only at the direct cause.
 */
package com.caltato.webview

import android.util.Log
import com.caltato.webview.internal.Logger
import org.json.JSONObject

class GpmWebViewException : RuntimeException {
    private val domain: String
    private val code: GpmWebViewErrorCode

    companion object {
        const val serialVersionUID = 1L
        private const val DEFAULT_THROWABLE_ERROR_CODE = -1
    }

    constructor(domain: String, code: GpmWebViewErrorCode, message: String?) : super(message) {
        this.domain = domain
        this.code = code
    }

    constructor(domain: String, code: GpmWebViewErrorCode, cause: Throwable?) : super(cause) {
        this.domain = domain
        this.code = code
    }

    constructor(domain: String, code: GpmWebViewErrorCode, format: String?, vararg args: Any?) : this(domain, code, String.format(format!!, *args))

    constructor(domain: String, code: GpmWebViewErrorCode, message: String?, cause: Throwable?) : super(message, cause) {
        this.domain = domain
        this.code = code
    }

    fun getDetailCode(): Int {
        // Gives the numeric code of a wrapped GpmWebViewException, so a plain Throwable cause or
        // no cause yields 0.
        return if (cause != null && !isCauseIsMe() && cause is GpmWebViewException) (cause as GpmWebViewException?)!!.code.value else 0
    }

    fun getDetailDomain(): String {
        return if (cause != null && !isCauseIsMe() && cause is GpmWebViewException) (cause as GpmWebViewException?)!!.domain else ""
    }

    fun getDetailMessage(): String {
        // Unlike message, this reads the direct cause and gives "" when there is no cause or its
        // message is null.
        return if (cause != null) cause!!.message ?: "" else ""
    }

    private fun causeToJson(throwable: Throwable?): JSONObject? {
        val json: JSONObject?
        if (throwable is GpmWebViewException) {
            // A GpmWebViewException cause serializes itself, so its own chain continues through
            // its own toJson.
            json = throwable.toJson()
        } else {
            json = JSONObject()
            // A foreign throwable has no domain or code, so its class description, such as "class
            // java.io.IOException", fills domain and the code is fixed at -1.
            json.put("domain", throwable!!.javaClass.toString())
            json.put("code", DEFAULT_THROWABLE_ERROR_CODE)
            json.put("message", throwable.message)
            val cause = throwable.cause
            // Stopping when a throwable is its own cause avoids endless recursion on a
            // self-referencing chain.
            if (cause != null && cause != throwable) {
                json.put("error", causeToJson(cause))
            }
        }
        return json
    }

    override val message: String
        get() = super.message ?: ""

    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("domain", domain)
            json.put("code", code.value)
            json.put("message", message)
            if (cause != null && !isCauseIsMe()) {
                json.put("error", causeToJson(cause))
            }
        } catch (e: Exception) {
            // A failed put is logged, and the partly filled object is still returned.
            Logger.e("ContentValues", Log.getStackTraceString(e))
        }
        return json
    }

    private fun isCauseIsMe(): Boolean {
        return cause == this
    }

    override fun toString(): String {
        return toJson().toString()
    }
}
