package utils

import android.os.Bundle

object ServerParams {

    /** The String under [key] in [bundle], or [default] when the bundle or the value is missing. */
    fun getString(key: String, default: String? = null, bundle: Bundle?): String? {
        return bundle?.getString(key, default) ?: default
    }
}
