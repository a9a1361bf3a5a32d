/*
 * Holds the image URL for a media view, with value-based toString, equality and hashing that
 * combine width, height and imageUrl.
 */
package com.gartebex.sdk.mediation.gartebex.view

class MediaContent(val imageUrl: String?) {

    /**
     * Both sizes are vals fixed at null, so equality and hashing depend only on imageUrl; a null
     * URL hashes to 0.
     */
    val width: Int? = null
    val height: Int? = null

    override fun toString(): String =
        "MediaContent(width=$width, height=$height, imageUrl=$imageUrl)"

    override fun hashCode(): Int {
        var result = width?.hashCode() ?: 0
        result = result * 31 + (height?.hashCode() ?: 0)
        result = result * 31 + (imageUrl?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaContent) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (imageUrl != other.imageUrl) return false
        return true
    }
}
