package com.alvator.arch.util

import java.nio.charset.StandardCharsets.UTF_8

object URLUtil {
  private val Unreserved = (('A' to 'Z') ++ ('a' to 'z') ++ ('0' to '9') ++ "-._~").toSet

  /** Percent-encodes s as UTF-8, leaving unreserved characters and those in `except` as they are. */
  def encodeExcept(except: String, s: String): String =
    Option(s).getOrElse("").flatMap { c =>
      if (Unreserved(c) || except.indexOf(c) >= 0) c.toString
      else c.toString.getBytes(UTF_8).map(b => "%%%02X".format(b & 0xff)).mkString
    }

  /** Encodes the parts of a path, keeping its "/" separators. */
  def encodePath(path: String): String = encodeExcept("/", path)
}
