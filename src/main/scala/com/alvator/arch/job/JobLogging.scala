package com.alvator.arch.job

import akka.actor.ActorRef
import scala.util.DynamicVariable

import com.alvator.api.SchedulerAPI.TriggerStatus
import com.alvator.api.SchedulerAPI.TriggerStatus.{ Failed, Succeeded, TimedOut }
import com.alvator.arch.LoggingHelper2

/**
 * The log of one job of the given type. Each entry goes to the server log; subclasses also hand
 * it on (IWLogging sends it to the job's InfoWatcher).
 */
class JobLogging(jobType: String) extends LoggingHelper2 {

  /** The actor that watches the job, if any. */
  def watcher(): Option[ActorRef] = None

  def add(entry: JobEntry): Unit = log.debug(s"$jobType: $entry")
}

object JobLogging extends LoggingHelper2 {

  class JobCancelledException extends RuntimeException("Job cancelled")

  class UnableToCompleteException(msg: String) extends RuntimeException(msg)

  private val current = new DynamicVariable[Option[JobLogging]](None)

  /** Runs body, on this thread and those it starts, with logging as the job's log. */
  def withLogging[T](logging: JobLogging)(body: => T): T = current.withValue(Some(logging))(body)

  /** Adds the entry to the current job's log; outside a job it goes to the server log. */
  def add(entry: JobEntry): Unit = current.value match {
    case Some(logging) => logging.add(entry)
    case None          => log.info(entry.toString)
  }

  def info(source: String, msg: String): Unit = add(JobInfo(source, msg))

  /** Logs the error and ends the job. */
  def unableToComplete(msg: String): Nothing = {
    add(JobError("Job", msg))
    throw new UnableToCompleteException(msg)
  }

  /** The status of a job that ran to its end, from its entries. */
  def statusCode(entries: Seq[JobEntry]): TriggerStatus =
    if (entries.exists(_.isInstanceOf[JobTimeout])) TimedOut
    else if (entries.exists { case _: JobError | _: JobException => true; case _ => false }) Failed
    else Succeeded
}
