package app.vast

/** The model attribute of Pricing. */
enum class PricingModel {
    CPM,
    CPC,
    CPE,
    CPV,
}
