package com.alvator.arch.job

import com.alvator.arch.MimeType

/** One entry of a job log. Entries travel between actors; each keeps the time it was made. */
sealed abstract class JobEntry extends Product with Serializable {
  val time: Long = System.currentTimeMillis
}

/** The entries that carry a message from a source, the part of the job that wrote it. */
sealed trait JobMessage extends JobEntry {
  def source: String
  def message: String
}

case class JobDebug(source: String, message: String) extends JobMessage
case class JobInfo(source: String, message: String) extends JobMessage
case class JobWarn(source: String, message: String) extends JobMessage
case class JobError(source: String, message: String) extends JobMessage
case class JobTimeout() extends JobEntry
case class JobMimeType(mimeType: MimeType) extends JobEntry
case class JobPageCount(pages: Int) extends JobEntry
case class JobRecordCount(records: Long) extends JobEntry
case class JobByteCount(bytes: Long) extends JobEntry
case class JobResult(location: String) extends JobEntry
case class JobResultUnzipped(location: String) extends JobEntry
case class JobAuthentication(text: String) extends JobEntry

/** An exception by class name and message, so that it can be sent and written as JSON. */
case class ExceptionInfo(name: String, message: String)
case class JobException(ex: ExceptionInfo) extends JobEntry
