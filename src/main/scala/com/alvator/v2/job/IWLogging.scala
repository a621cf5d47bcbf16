/*
 * Records each job log entry through JobLogging and also sends it to the iw actor, which is
 * returned as the watcher.
 */
package com.alvator.v2.job

import akka.actor.ActorRef
import com.alvator.arch.job.JobLogging
import com.alvator.arch.job.JobLogging.JobCancelledException
import com.alvator.v2.job.JobInfoAPI.AddLogEntry
import com.alvator.arch.job.JobEntry

import java.util.concurrent.atomic.AtomicBoolean

case class IWLogging(jobType: String, iw: ActorRef) extends JobLogging(jobType) {
	lazy private val cancelled = new AtomicBoolean(false)

	override def watcher(): Option[ActorRef] = Some(iw)

	override def add(entry: JobEntry): Unit = {
		super.add(entry)
		iw ! AddLogEntry(entry)

		// Checked only after the entry is stored and sent, so cancel() takes effect at the next
		// add, whose entry is still logged.
		if(cancelled.get()) throw new JobCancelledException()
	}

	def cancel(): Unit = cancelled.set(true)
}
