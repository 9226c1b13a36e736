package tech.jalvalor.altenia.vast4

import android.os.Parcelable

/** The one resource a NonLinear holds: StaticResource2, IFrame or Html. */
sealed class CreativeResource : Parcelable
