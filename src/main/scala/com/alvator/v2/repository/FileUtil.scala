package com.alvator.v2.repository

object FileUtil {
  /** The text after the last dot of the name, without the dot; "" when the name has none. */
  def getExtension(path: String): String = {
    val name = path.substring(path.lastIndexOf('/') + 1)
    val dot = name.lastIndexOf('.')
    if (dot < 0) "" else name.substring(dot + 1)
  }
}
