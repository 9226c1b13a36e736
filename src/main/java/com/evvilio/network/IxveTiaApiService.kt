package com.evvilio.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface IxveTiaApiService {

    /**
     * The path is relative to the base URL in IxveTiaRestAdapterImpl. The body is serialized by
     * the Gson converter registered there.
     */
    @Headers("Content-Type: application/json")
    @POST("bid-request-v3")
    suspend fun bidRequest(@Body params: AdRequest): Response<AdData>
}
