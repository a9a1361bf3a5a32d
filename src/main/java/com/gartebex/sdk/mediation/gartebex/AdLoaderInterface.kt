/*
 * Marker interface with no members, implemented by AdLoader.
 */
package com.gartebex.sdk.mediation.gartebex

interface AdLoaderInterface
