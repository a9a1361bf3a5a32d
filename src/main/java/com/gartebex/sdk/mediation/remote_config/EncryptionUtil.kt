package com.gartebex.sdk.mediation.remote_config

import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.zip.Inflater

internal object EncryptionUtil {
	fun decodeRemoteConfig(encodedString: String): JsonObject {
		val key = "ij3ehrwbefid9eu3h2jwrfuidiehw3jb2wfruidbgihrejbrw3efruioSDHUIAHDFUIIUWHR#IRHIOWNEIRO#"

		val bytes = Base64.decode(encodedString, Base64.DEFAULT)

		// XOR with the key repeated over the input, so byte i uses key character i mod key length.
		val xorBytes = bytes.mapIndexed { index, byte ->
			byte.toInt() xor key[index % key.length].code
		}.map { it.toByte() }.toByteArray()

		// Dynamic buffer sizing based on expected data size
		val inflater = Inflater()
		inflater.setInput(xorBytes)

		val outputStream = ByteArrayOutputStream()
		// A 20000-byte input gives 5000; a 2000-byte input gives 500, raised to 1024.
		val bufferSize = (xorBytes.size / 4).coerceIn(1024, 8192) // Adapt buffer size
		var buffer = ByteArray(bufferSize)
		var bytesRead: Int

		while (!inflater.finished()) {
			bytesRead = inflater.inflate(buffer)
			outputStream.write(buffer, 0, bytesRead)

			// Adjust buffer size based on read patterns
			when {
				// Growing 8192 by 1.5 gives 12288, which the clamp below takes back to 8192.
				bytesRead == buffer.size -> {
					// If we filled the buffer completely, increase size
					buffer = ByteArray((buffer.size * 1.5).toInt())
				}
				bytesRead < buffer.size / 2 -> {
					// If we're not using even half the buffer, decrease size
					buffer = ByteArray((buffer.size * 0.75).toInt())
				}
			}

			// Keep buffer size within reasonable bounds
			buffer = buffer.copyOf(buffer.size.coerceIn(1024, 8192))
		}

		// Releases the inflater's native memory, which is not tied to garbage collection.
		inflater.end()

		val decompressedString = outputStream.toString(StandardCharsets.UTF_8.name())
		// Throws if the inflated text is not a JSON object.
		return JsonParser.parseString(decompressedString).asJsonObject
	}
}
