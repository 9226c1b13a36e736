package com.evvilio.network

/** Sends bid requests through IxveTiaRestAdapterImpl and turns the answer into a Result. */
object IxveTiaRestManagerImpl : IxveTiaRestManager {

    /** A 2xx answer with a body is a Success; any other answer or an I/O error is a Failure. */
    override suspend fun bidRequest(params: AdRequest): Result<AdData> {
        return try {
            val response = IxveTiaRestAdapterImpl.bidRequest(params)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Success(body)
            } else {
                Failure(AdError(response.code(), response.message()))
            }
        } catch (e: Exception) {
            Failure(AdError(0, e.message ?: "bid request failed"))
        }
    }
}
