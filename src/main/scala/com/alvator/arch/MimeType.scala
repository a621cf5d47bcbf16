/*
 * A MIME type held as its text, which toString answers unchanged, and the fixed types the code
 * names, with application/octet-stream as the default.
 */
package com.alvator.arch

/** A MIME type such as "image/png". */
case class MimeType(value: String) {
  override def toString: String = value
}

object MimeTypes {
  val DEFAULT = MimeType("application/octet-stream")
  val JSON = MimeType("application/json")
  val XML = MimeType("text/xml")
  val ZIP = MimeType("application/zip")
  val TGZ = MimeType("application/x-gzip")
  val BZIP2 = MimeType("application/x-bzip2")
}
