/*
 * Loads Google Ad Manager ads server-to-server in two stages. A query signal is first generated
 * through the Mobile Ads QueryInfo API, then sent with targeting parameters through the REST
 * adapter, and the raw response body is returned. loadAd runs this for one ad unit. loadAds
 * requests up to ten units in one SRA call and splits the reply into its filled slots. The fetch
 * stage runs on the IO dispatcher and reports its result on Main, with code 1001 for signal or
 * input failures and 1002 for fetch failures.
 */
package com.gartebex.sdk.mediation.gam

import android.os.Bundle
import androidx.annotation.Keep
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import com.google.gson.JsonParser
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.buildDefaultTargetingMap
import com.gartebex.sdk.mediation.util.logDebug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The REST adapter is a constructor parameter, so any GAMAdRestAdapter can replace the default
 * GAMAdRestAdapterImpl object.
 */
@Keep
class GAMS2SHelper(
    private val restAdapter: GAMAdRestAdapter = GAMAdRestAdapterImpl,
) {
    companion object {
        private const val TAG = "GAMS2SHelper"
        /**
         * These codes are the first argument of onFailure and tell the caller which stage failed.
         */
        private const val S2S_SIGNAL_ERROR_CODE = 1001
        private const val S2S_HTTP_ERROR_CODE = 1002
    }

    fun loadAd(
        configuration: MediationAdConfiguration,
        adType: AdFormat,
        sizes: Array<AdSize>? = null,
        onSuccess: (String) -> Unit,
        onFailure: (Int, String) -> Unit,
    ) {
        // The fetch starts only from the signal success callback, so a signal failure goes
        // straight to onFailure and no HTTP request is made.
        generateSignal(configuration, adType, sizes, { signal ->
            fetchAndRenderAd(signal, configuration, adType, sizes, onSuccess, onFailure)
        }, onFailure)
    }

    fun loadAds(
        configuration: MediationAdConfiguration,
        adType: AdFormat,
        sizes: Array<AdSize>? = null,
        adUnitIds: List<String>,
        onSuccess: (List<String>) -> Unit,
        onFailure: (Int, String) -> Unit,
    ) {
        // Blank ids are dropped before the cap is applied: ["a", " ", "b"] becomes ["a", "b"], and
        // twelve valid ids keep only the first ten.
        val validUnits = adUnitIds.filter { it.isNotBlank() }.take(10)
        if (validUnits.isEmpty()) {
            onFailure(S2S_SIGNAL_ERROR_CODE, "S2S: at least one ad unit is required")
            return
        }

        // The signal is generated for the first valid unit only, and that one signal is sent for
        // every SRA slot.
        generateSignal(configuration, adType, sizes, { signal ->
            fetchAndRenderAds(signal, configuration, adType, sizes, validUnits, onSuccess, onFailure)
        }, onFailure, validUnits.first())
    }

    private fun generateSignal(
        configuration: MediationAdConfiguration,
        adType: AdFormat,
        sizes: Array<AdSize>? = null,
        onSuccess: (String) -> Unit,
        onFailure: (Int, String) -> Unit,
        adUnitId: String = configuration.adUnitId,
    ) {
        // Only the first size sets the adaptive banner extras, so sizes [320x50, 300x250] give
        // w=320 and h=50.
        val networkExtras = Bundle().apply {
            putString("query_info_type", "signal_type_ad_manager_s2s")
            putInt("gad_native_media_aspect_ratio", 1)

            sizes?.firstOrNull()?.let { size ->
                putInt("adaptive_banner_w", size.width)
                putInt("adaptive_banner_h", size.height)
            }
        }

        val adRequest = AdManagerAdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtras)
            .build()

        logDebug("S2S: Generating signal for adUnit=$adUnitId", tag = TAG)
        // Generation is asynchronous. The callback forwards either the query string or the error
        // text to the matching lambda.
        QueryInfo.generate(configuration.context, adType, adRequest, adUnitId, object : QueryInfoGenerationCallback() {
            override fun onSuccess(queryInfo: QueryInfo) {
                val querySignal = queryInfo.query
                logDebug("S2S: Signal generated successfully, length=${querySignal.length}", tag = TAG)
                onSuccess(querySignal)
            }

            override fun onFailure(error: String) {
                logDebug("S2S: Signal generation failed: $error", tag = TAG)
                onFailure(S2S_SIGNAL_ERROR_CODE, error)
            }
        })
    }

    private fun fetchAndRenderAd(
        signal: String,
        configuration: MediationAdConfiguration,
        adType: AdFormat,
        sizes: Array<AdSize>? = null,
        onSuccess: (String) -> Unit,
        onFailure: (Int, String) -> Unit,
    ) {
        // Each call launches in a new IO scope. Any exception from fetchAdFromServer, including
        // S2SException, becomes code 1002 with its message, or "Unknown error" when the message is
        // null.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val adResponse = fetchAdFromServer(signal, adType, sizes, configuration)

                withContext(Dispatchers.Main) {
                    onSuccess(adResponse)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onFailure(S2S_HTTP_ERROR_CODE, e.message ?: "Unknown error")
                }
            }
        }
    }

    private fun fetchAndRenderAds(
        signal: String,
        configuration: MediationAdConfiguration,
        adType: AdFormat,
        sizes: Array<AdSize>? = null,
        adUnitIds: List<String>,
        onSuccess: (List<String>) -> Unit,
        onFailure: (Int, String) -> Unit,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val adResponse = fetchAdFromServer(signal, adType, sizes, configuration, adUnitIds)
                // A successful HTTP reply with no filled slots still ends in onFailure below,
                // because the list is empty.
                val filledResponses = extractFilledSlotResponses(adResponse)
                logDebug("S2S: Extracted ${filledResponses.size} filled SRA slots", tag = TAG)

                withContext(Dispatchers.Main) {
                    if (filledResponses.isEmpty()) {
                        onFailure(S2S_HTTP_ERROR_CODE, "No filled slots in S2S response")
                    } else {
                        onSuccess(filledResponses)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onFailure(S2S_HTTP_ERROR_CODE, e.message ?: "Unknown error")
                }
            }
        }
    }

    private suspend fun fetchAdFromServer(
        signal: String,
        adType: AdFormat,
        sizes: Array<AdSize>? = null,
        configuration: MediationAdConfiguration,
        sraAdUnitIds: List<String>? = null,
    ): String {
        // Sizes [320x50, 300x250] give "320x50|300x250". A null sizes array leaves sizeParam null,
        // which omits sz and the native iba and ina flags.
        val sizeParam = sizes?.joinToString("|") { "${it.width}x${it.height}" }

        // cust_params flattens the targeting map, so {a=[1,2], b=[3]} becomes "a=1,2&b=3".
        val params = mutableMapOf(
            "gsig" to signal,
            "npa" to "0",
            "cust_params" to buildDefaultTargetingMap(configuration)
                .entries.joinToString("&") { (key, values) -> "$key=${values.joinToString(",")}" },
        )

        // The native template list depends on whether a custom format id is set and whether sizes
        // were given.
        if (adType == AdFormat.NATIVE) {
            params["native_templates"] = "1,2,4,5"

            // The custom format path applies only when the id collection is non-null and
            // non-empty.
            val useCustomAdFormatAd =
                configuration.nativeCustomFormatId != null && configuration.nativeCustomFormatId!!.isNotEmpty()
            if (useCustomAdFormatAd) {
                if (sizeParam != null) {
                    // Sized requests allow every native template
                    params["native_templates"] = "1,2,3,4,5"
                } else {
                    // Unsized requests allow only template 3
                    params["native_templates"] = "3"
                }
                // Custom format ids are sent comma-joined, so ["x", "y"] gives "x,y".
                configuration.nativeCustomFormatId?.let {
                    params["native_custom_templates"] = it.joinToString(",")
                }
            }

            if (sizeParam != null) {
                params["iba"] = "1"
                params["ina"] = "1"
            }
        }
        if (sizeParam != null) params["sz"] = sizeParam
        configuration.publisherProvidedId?.let { params["ppid"] = it }

        // Units ["/1/a", "/1/b"] give "iu=/1/a,iu=/1/b". A null or empty list sends no sra_urls,
        // which is the single-ad path.
        sraAdUnitIds
            ?.takeIf { it.isNotEmpty() }
            ?.let { units ->
                params["sra_urls"] = units.joinToString(",") { "iu=$it" }
                logDebug("S2S: Requesting ${units.size} SRA slots", tag = TAG)
            }

        logDebug("S2S: Fetching ad from server, sz=$sizeParam", tag = TAG)

        // Each failure below throws S2SException: a null response, a non-2xx status, or a blank
        // body. The launching coroutine turns it into code 1002.
        val response = restAdapter.fetchAd(params) ?: throw S2SException("No response from GAM server")

        if (!response.isSuccessful) {
            throw S2SException("HTTP ${response.code()}: ${response.errorBody()?.string()}")
        }

        val responseBody = response.body()?.string()
        if (responseBody.isNullOrBlank()) {
            throw S2SException("Empty response body from GAM server")
        }

        logDebug("S2S: Received ad response, length=${responseBody.length}", tag = TAG)

        return responseBody
    }

    /**
     * Any parse or type error, or a body without a top-level "slots" array, yields the whole body
     * as the only element. A slot is kept when at least one ad_networks entry is an object with an
     * "ad" key. Non-object slots and slots without ad_networks are dropped, and kept slots are
     * re-serialized to JSON text.
     */
    private fun extractFilledSlotResponses(adResponse: String): List<String> {
        return runCatching {
            val slots = JsonParser.parseString(adResponse).asJsonObject?.getAsJsonArray("slots")
                ?: return listOf(adResponse)

            slots.mapNotNull { slotElement ->
                val slot = slotElement.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val adNetworks = slot.getAsJsonArray("ad_networks") ?: return@mapNotNull null
                val isFilled = adNetworks.any { networkElement ->
                    networkElement.isJsonObject && networkElement.asJsonObject.has("ad")
                }

                if (!isFilled) {
                    null
                } else {
                    slot.toString()
                }
            }
        }.getOrDefault(listOf(adResponse))
    }
}
