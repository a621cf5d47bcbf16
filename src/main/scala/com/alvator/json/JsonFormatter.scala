package com.alvator.json

import org.json4s.DefaultFormats
import org.json4s.native.Serialization

/** JSON text of maps, case classes and collections. */
object JsonFormatter {
  def build(value: AnyRef): String = Serialization.write(value)(DefaultFormats)
}
