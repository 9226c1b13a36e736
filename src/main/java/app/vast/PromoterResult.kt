/*
 * Pairs an AbstractExtension with a list of Verification values so both can be returned as one
 * value.
 */
package app.vast

import tech.jalvalor.altenia.vast4.AbstractExtension
import tech.jalvalor.altenia.vast4.Verification

data class PromoterResult(
    val parsedExtension: AbstractExtension,
    val promotedVerifications: List<Verification>
)
