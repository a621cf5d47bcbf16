/*
 * Writes a job log as compact JSON: each entry becomes an object holding its case class name as
 * "type", its creation time and the fields of its kind.
 */
package com.alvator.arch.job

import org.json4s.JsonAST.{ JArray, JObject }
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods.{ compact, render }

/** A job log as JSON: an array with one object per entry, its kind, time and fields. */
object JsonJobLogging {

  def toJson(entries: List[JobEntry]): String =
    compact(render(JArray(entries.map(e => ("type" -> e.productPrefix) ~ ("time" -> e.time) ~ fields(e)))))

  /**
   * JobResult and JobResultUnzipped both write "location", so only "type" tells them apart;
   * JobTimeout adds nothing and gives just type and time.
   */
  private def fields(entry: JobEntry): JObject = entry match {
    case m: JobMessage        => ("source" -> m.source) ~ ("message" -> m.message)
    case JobTimeout()         => JObject()
    case JobMimeType(mt)      => "mimeType" -> mt.value
    case JobPageCount(n)      => "pages" -> n
    case JobRecordCount(n)    => "records" -> n
    case JobByteCount(n)      => "bytes" -> n
    case JobResult(l)         => "location" -> l
    case JobResultUnzipped(l) => "location" -> l
    case JobAuthentication(t) => "text" -> t
    case JobException(ex)     => ("name" -> ex.name) ~ ("message" -> ex.message)
  }
}
