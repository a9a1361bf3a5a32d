package com.gartebex.sdk.mediation.imavideo

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * Utility to resolve the content video URI based on a previously cached local file.
 */
object VideoContentCache {

    /**
     * Resolves the best URI for the content video:
     * - If a valid cached file exists, returns file://...
     * - Otherwise returns Uri.parse(fallbackUrl)
     */
    fun resolveVideoUri(context: Context, fallbackUrl: String): Uri {
        // The directory and file names must match those used in preCacheVideo.
        return try {
            val cacheDir = File(context.cacheDir, "gartebex_video_cache")
            val cacheFile = File(cacheDir, "content_video.mp4")
            val urlFile = File(cacheDir, "video_cache_url.txt")

            // A zero-length file counts as no cache. The file is served only for the URL it was
            // wholly downloaded from: the URL record is written once the copy has finished.
            if (cacheFile.exists() && cacheFile.length() > 0L &&
                urlFile.exists() && urlFile.readText().trim() == fallbackUrl
            ) {
                Log.d("VideoContentCache", "Load: serving cached video")
                Uri.fromFile(cacheFile)
            } else {
                Log.d("VideoContentCache", "Load: no cache available, using remote URL")
                Uri.parse(fallbackUrl)
            }
        } catch (e: Exception) {
            // Any error while reading the cache falls back to the remote URL.
            Log.e("VideoContentCache", "Load: error reading cache, falling back to remote URL", e)
            Uri.parse(fallbackUrl)
        }
    }

    /**
     * Downloads and caches the video if:
     * - No cached file exists, OR
     * - Cached file was downloaded from a DIFFERENT URL than the one passed here
     *
     * Runs on IO dispatcher — safe to call from any coroutine.
     */
    suspend fun preCacheVideo(context: Context, url: String) {
        // The download and file work block, so they run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            try {
                val cacheDir = File(context.cacheDir, "gartebex_video_cache")
                cacheDir.mkdirs()

                val cacheFile = File(cacheDir, "content_video.mp4")
                val urlFile = File(cacheDir, "video_cache_url.txt")

                // The stored URL is trimmed, but url is compared exactly as passed.
                val cachedUrl = if (urlFile.exists()) urlFile.readText().trim() else null

                // Cache is valid if URL matches what we stored AND file exists with content
                val cacheIsValid = cachedUrl == url && cacheFile.exists() && cacheFile.length() > 0L

                if (cacheIsValid) {
                    Log.d("VideoContentCache", "Pre-cache: video already cached for URL, skipping download")
                    return@withContext
                }

                // Either no cache, or the URL changed — download fresh
                Log.d("VideoContentCache", "Pre-cache: URL mismatch or no cache, downloading: $url")

                // Clear stale file if it exists
                if (cacheFile.exists()) cacheFile.delete()
                // The URL record is cleared before the download. If the copy then fails, the next
                // call does not treat the new file as valid and downloads it again.
                if (urlFile.exists()) urlFile.delete()

                // The URL record is written only after the whole stream has been copied.
                URL(url).openStream().use { input ->
                    FileOutputStream(cacheFile).use { output ->
                        input.copyTo(output)
                    }
                }

                // Store URL association so a later call can detect a mismatch
                urlFile.writeText(url)

                Log.d("VideoContentCache", "Pre-cache: video cached successfully (${cacheFile.length()} bytes)")
            } catch (e: Exception) {
                // Errors are logged and swallowed, so the caller cannot tell whether caching
                // succeeded.
                Log.e("VideoContentCache", "Pre-cache: failed to cache video (non-fatal)", e)
            }
        }
    }
}
