/*
 * Suspending bid request that returns the raw Retrofit Response, leaving status and body checks to
 * the caller.
 */
package com.evvilio.network

import retrofit2.Response

interface IxveTiaRestAdapter {

    suspend fun bidRequest(params: AdRequest): Response<AdData>
}
