/*
 * An AdResult holding a uri, an Int depth and a cause that may be null.
 */
package app.vast

data class WrapperResolutionFailed(
    val uri: String,
    val depth: Int,
    val cause: Throwable?,
) : AdResult()
