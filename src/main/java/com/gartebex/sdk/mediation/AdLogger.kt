package com.gartebex.sdk.mediation

import com.gartebex.sdk.mediation.analytics.AdIdentifierHelper
import com.gartebex.sdk.mediation.analytics.AnalyticsEngine
import com.gartebex.sdk.mediation.analytics.AnalyticsHelper
import com.gartebex.sdk.mediation.analytics.Event
import com.gartebex.sdk.mediation.analytics.ULID

object AdLogger {
    internal var analyticsEngine: AnalyticsEngine? = null
    internal var analyticsHelper: AnalyticsHelper? = null

    /**
     * Builds an analytics [Event] of the given type and hands it to the analytics engine.
     *
     * @param reqId The request ID associated with this event.
     * @param eventType The type of the event.
     * @param adType The ad type, if any.
     * @param placementId The placement ID, if any.
     * @param adUnitId The ad unit ID, if any.
     * @param sdk The SDK that served the ad, if any.
     * @param configuration Used to build the targeting map for adapter requests.
     * @param extraParams Additional parameters attached to the event.
     */
    fun logEvent(
        reqId: String,
        eventType: EventType,
        adType: AdType? = null,
        placementId: String? = null,
        adUnitId: String? = null,
        sdk: SDK? = null,
        configuration: MediationAdConfiguration? = null,
        extraParams: Map<String, String> = emptyMap(),
    ) {
        // Both fields must be set before any event is logged, or this throws
        // IllegalStateException.
        val analyticsEngine = this.analyticsEngine
            ?: throw IllegalStateException("AdLogger is not initialized. Call AdLogger.initialize() first.")

        val analyticsHelper = this.analyticsHelper
            ?: throw IllegalStateException("AdLogger is not initialized. Call AdLogger.initialize() first.")

        // Only handle the special case for view events
        val params = if (eventType == EventType.AD_VIEWABLE_IMPRESSION) {
            // Try to get required params, default to empty map if not present
            val viewTrackingFired = extraParams["view_tracking_fired"]
            // Viewable impressions keep only view_tracking_fired and drop every other extra.
            // Without that key they get an empty map.
            if (viewTrackingFired != null) {
                mutableMapOf("view_tracking_fired" to viewTrackingFired)
            } else {
                mutableMapOf<String, String>()
            }
        } else {
            // For non-view events, pass the extra params as is
            extraParams.toMutableMap()
        }

        // Absent values become empty strings, so the Event never carries null in these fields.
        val adTypeString = adType?.name ?: ""
        val placementIdString = placementId ?: ""
        val adUnitIdString = adUnitId ?: ""
        val sdkString = sdk?.name ?: ""

        // Matched on enum names. Only adapter requests from these three SDKs take targeting from
        // the configuration.
        val isAddAdapterInfoOnEvent = (sdkString == "GAM" || sdkString == "GARTEBEX" || sdkString == "GARTEBEX_DIRECT") && (eventType == EventType.AD_REQUEST_ADAPTER)
        val ilrd = ULID.generate()
        val identifierHelper: AdIdentifierHelper = analyticsHelper.adIdentifierHelper
        // With no session id yet, an active session job is cancelled before startSession creates a
        // new one.
        val sessionId = if (identifierHelper.sessionId.isNotEmpty()) {
            identifierHelper.sessionId
        } else {
            // No session yet: stop a running session job and start a new session
            if (identifierHelper.sessionJob.isActive) {
                identifierHelper.sessionJob.cancel()
            }
            identifierHelper.startSession()
            identifierHelper.sessionId
        }
        val appId = analyticsHelper.context.packageName
        val sdkVersion = "2.8.0"
        val requestTs = System.currentTimeMillis()

        // Adapter requests carry the targeting of the configuration instead of the extra params
        val targetingMap = if (isAddAdapterInfoOnEvent){
            // A null configuration leaves targeting null here; the extra params are not used as a
            // fallback.
            configuration?.let {
                buildTargetingMap(it,null)
            }
        }else{
            params
        }
        // The http.agent property may be unset, so it falls back to an empty string.
        val browserType = System.getProperty("http.agent") ?: ""
        val deviceInfo = identifierHelper.getDeviceInfo(analyticsHelper.context)
        // An empty deviceId falls back to defaultDeviceId.
        val deviceId = if (identifierHelper.deviceId.isNotEmpty()) {
            identifierHelper.deviceId
        } else {
            identifierHelper.defaultDeviceId
        }
        val advertisingId = identifierHelper.advertisingId
        // Identifier extras are attached only to AD_IMPRESSION events.
        val extras = if (eventType == EventType.AD_IMPRESSION) identifierHelper.extras else emptyMap()

        analyticsEngine.logEvent(
            Event(
                ilrd = ilrd,
                sessionId = sessionId,
                appId = appId,
                sdkVersion = sdkVersion,
                requestId = reqId,
                eventType = eventType,
                requestTs = requestTs,
                targeting = targetingMap,
                adType = adTypeString,
                placementId = placementIdString,
                adUnitId = adUnitIdString,
                sdk = sdkString,
                browserType = browserType,
                deviceInfo = deviceInfo,
                deviceId = deviceId,
                advertisingId = advertisingId,
                extras = extras
            )
        )
    }
}
