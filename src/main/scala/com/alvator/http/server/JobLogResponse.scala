/*
 * Turns a job log into X-elxjob headers, added directly to a servlet response or collected for a
 * Response value. Each entry yields at most one header through buildEntryHeader, and elapsed time,
 * status code and log file path follow the entries.
 */
package com.alvator.http.server

import com.alvator.arch.Path
import com.alvator.arch.job._
import scala.collection.mutable.HashMap

import javax.servlet.http.{HttpServletResponse => HResponse}

object JobLogResponse {
  def buildHeaders(path: Path, response: HResponse, jobLog: IJobLog) {

    // addHeader keeps repeats, so two entries of one kind give two headers.
    jobLog.entries.foreach(entry =>
      buildEntryHeader(entry).foreach(h => response.addHeader(h._1, h._2)) )

    response.addHeader("X-elxjob.ElapsedTime", jobLog.elapsedTime.toString)
    response.addHeader("X-elxjob.StatusCode",  jobLog.statusCode.value.toString)

    response.addHeader("X-elxjob.LogFile", path.toString)
  }

  def buildHeaders(path: Path, response: Response, jobLog: IJobLog) = {
    val headers = new HashMap[String, String]

    // Collected in a map, so a later entry of the same kind replaces an earlier one; the fixed
    // names below never collide with entry names.
    jobLog.entries.foreach(entry =>
      buildEntryHeader(entry).foreach(headers += _) )

    headers += ("X-elxjob.ElapsedTime" -> jobLog.elapsedTime.toString)
    headers += ("X-elxjob.StatusCode"  -> jobLog.statusCode.value.toString)

    headers += ("X-elxjob.LogFile" -> path.toString)

    response.withHeaders(headers.toMap)
  }

  private def buildEntryHeader(entry: JobEntry): Option[(String, String)] = entry match {
    case t: JobMimeType        => Some(("X-elxjob.MimeType",         t.mimeType.value))
    case c: JobPageCount       => Some(("X-elxjob.PageCount",        c.pages.toString))
    case c: JobRecordCount     => Some(("X-elxjob.RecordCount",      c.records.toString))
    case c: JobByteCount       => Some(("X-elxjob.ByteCount",        c.bytes.toString))
    case r: JobResult          => Some(("X-elxjob.Result",           r.location.toString))
    case u: JobResultUnzipped  => Some(("X-elxjob.ResultUnzipped",   u.location.toString))
    // Name and message joined by one space.
    case e: JobException       => Some(("X-elxjob.Exception",        e.ex.name + " " + e.ex.message))
    case a: JobAuthentication  => Some(("X-elxjob.Authentication",   a.text))
    // Other entry kinds add no header.
    case _                     => None
  }
}
