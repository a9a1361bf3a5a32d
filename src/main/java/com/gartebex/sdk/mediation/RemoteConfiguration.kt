package com.gartebex.sdk.mediation

import android.content.Context

interface RemoteConfiguration {
   fun getConfigKey(): String

   fun getConfigUrl(): String

   fun getConfigVersion(): String

   /**
    * Callers must handle a null map as well as null placements inside it.
    */
   suspend fun loadConfiguration(context: Context): Map<String, Placement?>?

   suspend fun fetchConfiguration(context: Context): Map<String, Placement?>?

   suspend fun updateConfiguration(context: Context): Map<String, Placement?>?

   suspend fun resolveConfiguration(): Map<String, Placement?>?
}
