package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/** The errors the SDK itself reports to the app's listeners. */
@Keep
object CrackleAdErrors {
    val internalError = AdsError(-1, "Internal Error")
    val noFill = AdsError(3, "No Fill")
    val adNotExist = AdsError(4, "Ad does not exist")
}

/** The same errors under the name the v2 ad classes use. */
typealias AdErrors = CrackleAdErrors
