package com.alvator.arch

import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}

import org.apache.commons.codec.binary.Base64

/**
 * Encryption of the secrets kept in settings (passwords, storage keys): AES-GCM with this code's
 * own key, a random IV in front of the cipher text, written as Base64. Text encrypted under any
 * other key or cipher is refused.
 */
object Crypt {
  private val Transformation = "AES/GCM/NoPadding"
  private val IvLength = 12
  private val Key = new SecretKeySpec(
    MessageDigest.getInstance("SHA-256").digest("com.alvator.arch.Crypt".getBytes(UTF_8)).take(16), "AES")

  def encrypt(plain: String): String = {
    val cipher = Cipher.getInstance(Transformation)
    cipher.init(Cipher.ENCRYPT_MODE, Key)
    Base64.encodeBase64String(cipher.getIV ++ cipher.doFinal(plain.getBytes(UTF_8)))
  }

  def decrypt(encrypted: String): String = {
    val bytes = Base64.decodeBase64(encrypted)
    val cipher = Cipher.getInstance(Transformation)
    cipher.init(Cipher.DECRYPT_MODE, Key, new GCMParameterSpec(128, bytes, 0, IvLength))
    new String(cipher.doFinal(bytes, IvLength, bytes.length - IvLength), UTF_8)
  }
}
