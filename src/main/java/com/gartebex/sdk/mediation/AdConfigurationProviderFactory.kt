/*
 * Declares an empty class with no members and no constructor parameters.
 */
package com.gartebex.sdk.mediation

class AdConfigurationProviderFactory
