/*
 * Parameter keys and actor messages for job information: requests with typed replies through
 * Replyable, log forwarding, completion results and cancellation.
 */
package com.alvator.v2.job

import akka.actor.ActorRef
import com.alvator.api.SchedulerAPI.TriggerStatus
import com.alvator.arch.{Credentials, LogMessage, Path}
import com.alvator.arch.job.{IJobLog, JobEntry}
import com.alvator.ask.Replyable

object JobInfoAPI {
	val ELX_JOB_QUEUE_ID = "elx.job.queue.id"
	val ELX_WAIT_FOR_START = "elx.start.timeout"
	val ELX_WAIT_FOR_END = "elx.end.timeout"
	val ELX_JOB_RETRY = "elx.job.retry"

	/**
	 * Set of the four elx keys declared above.
	 */
	val ParamKeys = Set(ELX_JOB_QUEUE_ID, ELX_WAIT_FOR_START, ELX_WAIT_FOR_END, ELX_JOB_RETRY)

	case class JobDetails(credentials: Credentials, jobname: String, text: String)

	object GetJobLog extends Serializable with Replyable[IJobLog]
	case class  AddLogEntry(jobEntry: JobEntry)

	/**
	 * The Option reply allows no job details to be returned.
	 */
	case class GetJobDetails(retry: Int, engine: ActorRef) extends Replyable[Option[JobDetails]]
	object GetCompletedJobInfo extends Serializable
	/**
	 * logFile is either a LogMessage (Left) or a log Path (Right), and resultPath may be absent.
	 */
	case class CompletedJobInfo(status: TriggerStatus, logFile: Either[LogMessage, Path], resultPath: Option[String])

	object CancelJob extends Serializable
}
