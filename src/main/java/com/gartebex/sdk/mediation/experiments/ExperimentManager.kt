/*
 * Declares an empty marker interface that AdRequestFlowExperiment implements.
 */
package com.gartebex.sdk.mediation.experiments

interface ExperimentManager
