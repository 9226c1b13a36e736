/*
 * An AdResult holding an Int maxDepth and a non-null uri string.
 */
package app.vast

data class WrapperDepthExceeded(
    val maxDepth: Int,
    val uri: String,
) : AdResult()
