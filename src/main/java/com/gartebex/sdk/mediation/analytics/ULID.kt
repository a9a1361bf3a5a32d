package com.gartebex.sdk.mediation.analytics

import java.security.SecureRandom

/**
 * Universally unique, lexicographically sortable ids: 48 bits of milliseconds and 80 random bits
 * in 26 Crockford base32 characters.
 */
internal object ULID {
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private val random = SecureRandom()

    fun generate(): String {
        val chars = CharArray(26)
        var time = System.currentTimeMillis()
        for (i in 9 downTo 0) {
            chars[i] = ALPHABET[(time and 31).toInt()]
            time = time shr 5
        }
        for (i in 10 until 26) chars[i] = ALPHABET[random.nextInt(32)]
        return String(chars)
    }
}
