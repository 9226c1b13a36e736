package mraid

/** MRAID state of an ad web view; sent to mraid.js as newAdState (LOADING until the page loads). */
enum class BannerAdState {
    LOADING,
    DEFAULT
}
