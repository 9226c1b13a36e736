package ad.callbacks

import ad.cache.AdSource

/** Helper lambda — returns the name of the source's adapter. */
internal object AdapterNameMapper : (AdSource) -> String { override operator fun invoke(p0: AdSource): String = p0.ssp.name }
