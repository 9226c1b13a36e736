package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/** An error reported to the app's listeners: a code and a readable message. */
@Keep
class AdsError(val code: Int, val message: String) {
    override fun toString(): String = "AdsError(code=$code, message=$message)"
}
