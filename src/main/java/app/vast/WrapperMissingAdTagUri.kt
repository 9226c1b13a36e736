/*
 * An AdResult holding only an adId, which may be null.
 */
package app.vast

data class WrapperMissingAdTagUri(
    val adId: String?,
) : AdResult()
