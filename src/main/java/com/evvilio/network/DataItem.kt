package com.evvilio.network

/**
 * One Google unit of a bid answer: its unit id, the partner that serves it ("GAM" for Ad Manager,
 * anything else for AdMob), the id the event reports carry, and the banner sizes it accepts.
 */
data class DataItem(
    val adUnitId: String?,
    val partner: String?,
    val adapterId: String?,
    val sizes: List<SizesItem>?
)

/** One banner size of a DataItem; [sizeId] goes with the events of an ad of that size. */
data class SizesItem(
    val width: Int?,
    val height: Int?,
    val sizeId: String?
)
