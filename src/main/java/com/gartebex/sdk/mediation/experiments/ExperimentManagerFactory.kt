/*
 * Declares an empty internal class with no members or behavior.
 */
package com.gartebex.sdk.mediation.experiments

internal class ExperimentManagerFactory
