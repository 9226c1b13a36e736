package tech.jalvalor.altenia.network

import androidx.annotation.Keep

/**
 * A data class that represents the state of data in the network layer.
 *
 * @param data The data represented by the state.
 * @param error The error message, if any.
 * @param loading Whether the data is currently being loaded.
 */
@Keep
data class DataState<T>(
    val data: T? = null,
    val error: String? = null,
    val loading: Boolean = false,
) {
    /**
     * An empty companion object lets other code declare extension members callable as
     * DataState.name(...).
     */
    companion object
}
