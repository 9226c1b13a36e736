/*
 * Immutable record pairing a continent with a region, both as plain strings.
 */
package com.ixvetia.tech

data class GeoInfoAppLovin(
    val continent: String,
    val region: String
)
