package app.vast

/** The delivery attribute of a MediaFile or Mezzanine. */
enum class DeliveryType {
    PROGRESSIVE,
    STREAMING,
}
