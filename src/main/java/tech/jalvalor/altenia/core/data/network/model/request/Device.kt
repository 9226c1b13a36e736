package tech.jalvalor.altenia.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The device part of a bid request, under the short wire keys of altenia/serializers/DeviceSerializer.
 * connectionType is refreshed before every request; devExt is left out while null.
 */
@Serializable
@Keep
data class Device(
    val geo: Geo,
    @SerialName("dT") val devicetype: Int,
    @SerialName("mk") val make: String,
    @SerialName("mod") val model: String,
    @SerialName("osv") val os: String,
    val hwv: String,
    val h: Int,
    val w: Int,
    val ppi: Int,
    @SerialName("pxr") val pxratio: Float,
    @SerialName("ln") val language: String,
    @SerialName("car") val carrier: String,
    @SerialName("mcc") val mccmnc: String,
    @SerialName("cT") var connectionType: Int,
    val ifa: String,
    @SerialName("dIdS") val ifaSha1: String,
    @SerialName("dIdM") val ifaMd5: String,
    @SerialName("devExt") var deviceExtensions: DeviceExtensions? = null
)
