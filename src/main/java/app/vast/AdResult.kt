package app.vast

/** One problem met while loading a VAST response, as listed in VastLoadResult.errors. */
sealed class AdResult
