/*
 * Suspending bid request whose outcome is wrapped in a Result rather than a raw Response.
 */
package com.evvilio.network

interface IxveTiaRestManager {

    suspend fun bidRequest(params: AdRequest): Result<AdData>
}
