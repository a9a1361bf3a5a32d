/*
 * Empty class that declares no constants, members or behaviour.
 */
package com.gartebex.sdk.mediation.analytics

class DeviceDetailConstants
