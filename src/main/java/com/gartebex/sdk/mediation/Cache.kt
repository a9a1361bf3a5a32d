/*
 * Marker interface without members, implemented by AdsCache.
 */
package com.gartebex.sdk.mediation

interface Cache
