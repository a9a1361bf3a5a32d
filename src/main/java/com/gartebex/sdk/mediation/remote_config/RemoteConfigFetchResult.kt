/*
 * Result of one remote config fetch: a success with an optional parsed body, a non-success HTTP
 * status with its error body, an unparseable body, or an I/O failure, with isSslError marking SSL
 * failures.
 */
package com.gartebex.sdk.mediation.remote_config

import androidx.annotation.Keep
import com.google.gson.JsonObject
import java.io.IOException

@Keep
internal sealed class RemoteConfigFetchResult {
    data class Success(
        val statusCode: Int,
        val config: JsonObject?,
        val isBodyEmpty: Boolean
    ) : RemoteConfigFetchResult()

    data class HttpError(
        val statusCode: Int,
        val errorBody: String?
    ) : RemoteConfigFetchResult()

    data class ParseError(
        val statusCode: Int?
    ) : RemoteConfigFetchResult()

    data class NetworkError(
        val throwable: IOException,
        val isSslError: Boolean = false
    ) : RemoteConfigFetchResult()
}
