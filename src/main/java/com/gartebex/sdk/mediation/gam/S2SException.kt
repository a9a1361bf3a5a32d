/*
 * An Exception subclass that adds nothing beyond carrying a message.
 */
package com.gartebex.sdk.mediation.gam

class S2SException(message: String) : Exception(message)
