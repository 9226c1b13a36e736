package com.evvilio.network

import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The IxveTia server's base URL is the system property `ixvetia.api.baseUrl`, default
 * https://srv.example; a test or local host points it at a server on this machine (e.g.
 * "http://127.0.0.1:40123"). ApiUtils sends its reports to the same base URL.
 */
object IxveTiaRestAdapterImpl: IxveTiaRestAdapter {

    internal val baseUrl: String
        get() = System.getProperty("ixvetia.api.baseUrl", "https://srv.example")

    /**
     * Built lazily on the first bidRequest, so the OkHttp client and Retrofit instance are created
     * once and shared by all calls.
     */
    private val restApi: IxveTiaApiService by lazy {

        val httpClient = OkHttpClient.Builder()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

        retrofit.create(IxveTiaApiService::class.java)
    }

    override suspend fun bidRequest(params: AdRequest): Response<AdData> {
        return restApi.bidRequest(params)
    }
}
