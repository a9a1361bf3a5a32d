/*
 * Declares an empty class with no members or constructor parameters.
 */
package com.gartebex.sdk.mediation

class RemoteConfigurationFactory
