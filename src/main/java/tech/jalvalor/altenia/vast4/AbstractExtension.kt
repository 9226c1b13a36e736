package tech.jalvalor.altenia.vast4

import android.os.Parcelable

/**
 * Base of the typed models VastExtensionParser makes from an <Extension>. Each subclass keeps the
 * wrapper depth it was parsed at as its sourceLayer.
 */
sealed class AbstractExtension : Parcelable
