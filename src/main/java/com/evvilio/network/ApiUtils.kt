package com.evvilio.network

import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Reports ad events and SDK errors to the IxveTia server (the base URL of IxveTiaRestAdapterImpl),
 * each as one JSON POST sent in the background; the answer is not read and a failed report is
 * dropped.
 */
class ApiUtils {

    /** One ad event, POSTed to "impression-request"; the JSON keys are the parameter names. */
    fun callImpressionRequestAPI(
        applicationInfo: String,
        resulted_partner_id: String,
        refId: String,
        adFormat: String,
        presentedEvent: String,
        creativeType: String?,
        resultedPartner: String,
        status: String,
        requestId: String,
        versionId: String,
        responseId: String,
        adapterName: String,
        sdkVersion: String,
        revenue: Long,
        country: String,
        sizeId: String,
        adPartner: String
    ) {
        post(
            "impression-request", mapOf(
                "applicationInfo" to applicationInfo,
                "resulted_partner_id" to resulted_partner_id,
                "refId" to refId,
                "adFormat" to adFormat,
                "presentedEvent" to presentedEvent,
                "creativeType" to creativeType,
                "resultedPartner" to resultedPartner,
                "status" to status,
                "requestId" to requestId,
                "versionId" to versionId,
                "responseId" to responseId,
                "adapterName" to adapterName,
                "sdkVersion" to sdkVersion,
                "revenue" to revenue,
                "country" to country,
                "sizeId" to sizeId,
                "adPartner" to adPartner
            )
        )
    }

    /** One SDK error (e.g. "CFG-014"), POSTed to "error". */
    fun callErrorAPI(code: String, packageName: String, sdkVersion: String) {
        post("error", mapOf("code" to code, "packageName" to packageName, "sdkVersion" to sdkVersion))
    }

    private fun post(path: String, body: Map<String, Any?>) {
        val request = Request.Builder()
            .url(IxveTiaRestAdapterImpl.baseUrl.toHttpUrl().resolve(path)!!)
            .post(Gson().toJson(body).toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    companion object {
        private val client: OkHttpClient by lazy { OkHttpClient() }
    }
}
