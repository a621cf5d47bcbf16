/*
 * Decodes Base64 text into bytes with Apache Commons Codec.
 */
package com.alvator.arch

import org.apache.commons.codec.binary.Base64

object ByteUtil {
  def decodeBase64(s: String): Array[Byte] = Base64.decodeBase64(s)
}
