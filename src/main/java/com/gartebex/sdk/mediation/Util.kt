/*
 * Shared helpers for the mediation layer: they choose banner ad sizes from a configuration, build
 * the remote-config request URLs, merge targeting key/value lists, parse price ranges, scale
 * reported revenue, map precision codes, and build Retrofit services and device parameter maps.
 * None of the functions keeps state; each reads only its arguments, BuildConfig, Build fields, one
 * system property and AdLogger's analytics helper. Every config URL builder passes its result
 * through withConfigServer, so one system property redirects all config requests.
 * buildStorageConfigUrl shares its file name with buildConfigFileName.
 */
package com.gartebex.sdk.mediation

import android.content.Context
import android.os.Build
import com.google.android.gms.ads.AdSize
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Anchored and CurrentOrientationInline need only a positive width, while Inline needs both a
 * positive width and a positive height. A missing or non-positive dimension falls back to the
 * standard banner. Any other adaptive type yields an empty array, which sends control to the
 * configured sizes below.
 */
internal fun resolveAdSizes(width: Int?, height: Int?, configuration: MediationAdConfiguration): Array<AdSize> {
    val sizes = when (configuration.adaptiveType) {
        "Anchored"                 -> if (width != null && width > 0) arrayOf(
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(configuration.context, width)
        ) else arrayOf(AdSize.BANNER)

        "CurrentOrientationInline" -> if (width != null && width > 0) arrayOf(
            AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(configuration.context, width)
        ) else arrayOf(AdSize.BANNER)

        "Inline"                   -> if (width != null && height != null && width > 0 && height > 0) arrayOf(
            AdSize.getInlineAdaptiveBannerAdSize(width, height)
        ) else arrayOf(AdSize.BANNER)

        else                       -> arrayOf()
    }

    // Reached only for an unrecognized adaptive type. The configured adSize entries are copied
    // into AdSize objects in order, so entries 300x250 and 728x90 give those two sizes, and a null
    // or empty list gives a single 320x50.
    if (sizes.isEmpty()) {
        val adSize = configuration.adSize
        return if (adSize.isNullOrEmpty()) arrayOf(AdSize(320, 50))
        else adSize.map { AdSize(it.width, it.height) }.toTypedArray()
    }

    return sizes
}

internal fun buildMainConfigUrl(context: Context, time: Long, cb: String): String {
    val buildType = BuildConfig.BUILD_TYPE
    // Release builds query the production host, and every other build type queries the dev host;
    // the two builders below repeat the same choice.
    val baseUrl = if (buildType == "release") {
        "https://remote-config.ads-platform.example/v1/mainconfig"
    } else {
        "https://dev-remote-config.ads-platform.example/v1/mainconfig"
    }
    // With time 1000 and cb "x", the query ends in &t=1000&cb=x after the package name, the fixed
    // version value and the platform.
    return withConfigServer("$baseUrl?pkg=${context.packageName}&v=2.8.0&pt=android&t=$time&cb=$cb")
}

internal fun buildStorageConfigUrl(context: Context): String {
    // Unlike the other config URLs, this one does not depend on the build type; its file name
    // comes from buildConfigFileName.
    return withConfigServer("https://storage.googleapis.com/remote-config-orchestration-sdk/android/${buildConfigFileName(context)}.txt")
}

internal fun buildAmazonConfigUrl(context: Context, time: Long, cb: String): String {
    val buildType = BuildConfig.BUILD_TYPE
    val baseUrl = if (buildType == "release") {
        "https://remote-config.ads-platform.example/v1/mainconfig"
    } else {
        "https://dev-remote-config.ads-platform.example/v1/mainconfig"
    }
    // Same as buildMainConfigUrl except for the value of v.
    return withConfigServer("$baseUrl?pkg=${context.packageName}&v=amzpp&pt=android&t=$time&cb=$cb")
}

internal fun buildTargetingConfigUrl(context: Context, time: Long, cb: String): String {
    val buildType = BuildConfig.BUILD_TYPE
    val baseUrl = if (buildType == "release") {
        "https://remote-config.ads-platform.example/v1/mainconfig"
    } else {
        "https://dev-remote-config.ads-platform.example/v1/mainconfig"
    }
    return withConfigServer("$baseUrl?pkg=${context.packageName}&v=targeting&pt=android&t=$time&cb=$cb")
}

/**
 * Puts the server named by the `gartebex.configServer` system property (for example
 * http://127.0.0.1:8080) in place of [url]'s scheme and host; unset, [url] stays as written.
 */
private fun withConfigServer(url: String): String {
    val server = System.getProperty("gartebex.configServer") ?: return url
    return server.trimEnd('/') + "/" + url.substringAfter("://").substringAfter('/')
}

internal fun buildConfigFileName(context: Context): String {
    val pkg = context.packageName
    // Dots become underscores and the fixed version is appended, so package a.b.c gives
    // a_b_c_2.8.0.
    return "${pkg.replace('.', '_')}_2.8.0"
}

internal fun parsePriceRange(s: String?): ClosedFloatingPointRange<Double>? {
    if (s.isNullOrBlank()) return null
    return try {
        // Parts that do not parse as numbers are dropped before counting. "1.5 - 3" gives
        // 1.5..3.0, while "3-1.5" fails the order check and "1-2-3" has three parts, so both give
        // null.
        val parts = s.split("-").map { it.trim().toDoubleOrNull() }.filterNotNull()
        if (parts.size == 2 && parts[0] <= parts[1]) parts[0]..parts[1] else null
    } catch (_: Exception) {
        null
    }
}

/**
 * Lists grow in merge order: adTargeting first, then customTargetingValues, then customParams,
 * with null values skipped. A key found in several sources collects all their values, duplicates
 * included, so adTargeting pos=top and customParams pos=mid give pos=[top, mid].
 */
internal fun buildTargetingMap(configuration: MediationAdConfiguration, customParams: Map<String, String?>?): LinkedHashMap<String, MutableList<String>> {
    val targeting = linkedMapOf<String, MutableList<String>>()

    configuration.adTargeting?.forEach { (k, v) ->
        if (v != null) targeting.getOrPut(k) { mutableListOf() }.add(v)
    }

    configuration.customTargetingValues?.forEach { (k, lst) ->
        targeting.getOrPut(k) { mutableListOf() }.addAll(lst)
    }

    customParams?.forEach { (k, v) ->
        if (v != null) targeting.getOrPut(k) { mutableListOf() }.add(v)
    }

    // Assignment instead of append, so the single configured id replaces any publisher_provided_id
    // values the sources above added.
    configuration.publisherProvidedId?.let { id ->
        targeting["publisher_provided_id"] = mutableListOf(id)
    }

    return targeting
}

internal fun buildDefaultTargetingMap(configuration: MediationAdConfiguration): LinkedHashMap<String, MutableList<String>> {
    return buildTargetingMap(configuration, null)
}

internal fun normalizeRevenue(revenueMicros: Number, sdk: SDK): Double {
    // Widening to Double before dividing keeps Int or Long input from integer truncation: 2500
    // divided by 1000 gives 2.5, not 2.
    val revenueMicros = revenueMicros.toDouble()
    return when (sdk) {
        // Micros become units, so 2500000.0 becomes 2.5. The GarteBex and Amazon SDKs divide by
        // 1000 instead, so 2500.0 becomes 2.5. Other SDKs pass through unchanged.
        SDK.ADMOB, SDK.GAM                                       -> revenueMicros / 1000000.0
        SDK.GARTEBEX, SDK.GARTEBEX_DIRECT, SDK.AMAZON_DIRECT, SDK.AMAZON -> revenueMicros / 1000.0
        else                                                     -> revenueMicros
    }
}

/**
 * The extension compiles to the same static signature (Number, SDK) as the function above, so it
 * needs its own JVM name to avoid a clash.
 */
@JvmName("normalizeRevenueExtension")
internal fun Number.normalizeRevenue(sdk: SDK): Double = normalizeRevenue(this, sdk)

/**
 * Codes 1 to 3 map to known precision kinds; 0, negatives and anything above 3 give UNKNOWN.
 */
internal fun toPrecisionType(precision: Int): PrecisionType {
    return when (precision) {
        1    -> PrecisionType.ESTIMATED
        2    -> PrecisionType.PUBLISHER_PROVIDED
        3    -> PrecisionType.PRECISE
        else -> PrecisionType.UNKNOWN
    }
}

/**
 * A distinct JVM name for the same reason as normalizeRevenueExtension.
 */
@JvmName("toPrecisionTypeExtension")
internal fun Int.toPrecisionType(): PrecisionType = toPrecisionType(this)

/**
 * A Retrofit service whose calls all take an absolute @Url, so its base URL is never used; 10 s to
 * connect and to read.
 */
internal inline fun <reified T> absoluteUrlService(vararg converters: Converter.Factory): T {
    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    // The base URL only satisfies Retrofit's builder. Converter factories are registered in the
    // order given, and Retrofit asks them in that order.
    return Retrofit.Builder()
        .baseUrl("http://localhost/")
        .client(client)
        .apply { converters.forEach { addConverterFactory(it) } }
        .build()
        .create(T::class.java)
}

/**
 * The targeting that header bidding requests carry: the request strategy and the device params of
 * the targeting sets the config enables.
 */
internal fun buildHeaderBiddingData(strategyName: String?, enabledTargetingSets: List<String>?): LinkedHashMap<String, Any?> =
    linkedMapOf<String, Any?>("strategy" to strategyName).apply {
        // The advertising id is read through nullable links, so a missing helper maps ACT to null.
        // The strategy entry goes in first, so a device param named strategy would overwrite it.
        putAll(buildDeviceParams(AdLogger.analyticsHelper?.adIdentifierHelper?.advertisingId, enabledTargetingSets))
    }

/**
 * Each tag becomes a key in the order given, and a null list gives an empty map. Unknown tags
 * still get a key with a null value, so tags [MODEL, FOO] give MODEL=Build.MODEL and FOO=null.
 * NAME reads Build.BRAND.
 */
internal fun buildDeviceParams(adId: String?, tags: List<String>?): LinkedHashMap<String, String?> {
    val result = linkedMapOf<String, String?>()
    for (item in tags ?: emptyList()) {
        val resolved = when (item) {
            "ACT"          -> adId
            "MODEL"        -> Build.MODEL
            "MANUFACTURER" -> Build.MANUFACTURER
            "PRODUCT"      -> Build.PRODUCT
            "SDK"          -> Build.VERSION.SDK_INT.toString()
            "VERSION"      -> "2.8.0"
            "DEVICE"       -> Build.DEVICE
            "NAME"         -> Build.BRAND
            else           -> null
        }
        result[item] = resolved
    }
    return result
}
