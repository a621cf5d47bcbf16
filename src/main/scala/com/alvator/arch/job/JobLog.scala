package com.alvator.arch.job

import com.alvator.api.SchedulerAPI.TriggerStatus

trait IJobLog extends Serializable {
  def entries: Seq[JobEntry]

  /** Milliseconds from the first entry to the last. */
  def elapsedTime: Long = if (entries.isEmpty) 0L else entries.map(_.time).max - entries.map(_.time).min

  def statusCode: TriggerStatus = JobLogging.statusCode(entries)

  /** The last result the job reported. */
  def result: Option[JobResult] = entries.reverse.collectFirst { case r: JobResult => r }
}

case class JobLog(entries: List[JobEntry]) extends IJobLog
