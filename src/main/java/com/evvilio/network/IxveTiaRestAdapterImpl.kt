package com.evvilio.network

import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object IxveTiaRestAdapterImpl: IxveTiaRestAdapter {


    /**
     * Built lazily on the first bidRequest, so the OkHttp client and Retrofit instance are created
     * once and shared by all calls.
     */
    private val restApi: IxveTiaApiService by lazy {

        val httpClient = OkHttpClient.Builder()

        val retrofit = Retrofit.Builder()
            .baseUrl("https://srv.example")
            .client(httpClient.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

        retrofit.create(IxveTiaApiService::class.java)
    }

    override suspend fun bidRequest(params: AdRequest): Response<AdData> {
        return restApi.bidRequest(params)
    }
}
