/*
 * Returns the configured product name only when its "+"-prefixed Base64 signature verifies against
 * the licence public key over the trimmed UTF-8 name; any other case throws IllegalStateException.
 */
package com.alvator.arch

import java.security.Signature

import com.typesafe.config.ConfigFactory
import org.apache.commons.codec.binary.Base64

object ProductName extends LoggingHelper2 {
	def getName(): String = {
		val config = ConfigFactory.load.getConfig("elixir.product")
		val name = config.getString("name")
		val signature = config.getString("signature")

		// A signature lacking the leading "+" is rejected before any decoding.
		if (signature.startsWith("+")) {
			val sig = Base64.decodeBase64(signature.substring(1).getBytes("US-ASCII"))

			if (validate(name, sig))
				name
			else
				throw new IllegalStateException(s"Invalid product name: $name")
		}
		else
			throw new IllegalStateException(s"Invalid signature: $signature")
	}

	private def validate(name: String, signature: Array[Byte]): Boolean = {
		try {
			val bytes = name.trim getBytes "UTF-8"
			val sig = Signature.getInstance(Licence.PublicKey.getAlgorithm)
			sig.initVerify(Licence.PublicKey)
			sig.update(bytes, 0, bytes.length)
			sig.verify(signature)
		} catch {case ex: Exception =>
			log.error(s"Error: $ex", ex)
			false
		}
	}
}
