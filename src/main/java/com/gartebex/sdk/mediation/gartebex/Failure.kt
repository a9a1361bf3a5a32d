/*
 * Failed outcome of Result, holding the AdError that explains it; T is declared covariant.
 */
package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.AdError

class Failure<out T>(val error: AdError) : Result<T>()
