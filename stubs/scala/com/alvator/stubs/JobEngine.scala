// Stand-in for the job engine, the product's server that runs queued jobs (not in this repository);
// no renderer is rebuilt. For each domain, the child actor named after it takes the jobs of the
// domain's default queue from the queue manager (VivaceQueues) and runs each in a worker of its own:
// the worker asks the job's InfoWatcher for the details, works through the job's text a line a step,
// each step logged to the watcher, and tells the watcher JobFinished. A cancel ends the job at its
// next step; a worker that is stopped leaves its job unfinished.
package com.alvator.stubs

import scala.collection.JavaConverters._
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

import akka.actor.{Actor, Props}

import com.alvator.api.VivaceAPI.{Job, JobFinished}
import com.alvator.api.VivaceSettings.DefaultTimeout
import com.alvator.arch.job.JobLogging
import com.alvator.ask._
import com.alvator.v2.job.IWLogging
import com.alvator.v2.job.JobInfoAPI.{CancelJob, GetJobDetails, JobDetails}

object JobEngine {
  val StepMillis = 100
  object Poll
  object Done
}

class JobEngine extends Actor {
  for (domain <- context.system.settings.config.getStringList("elixir.server.domains").asScala)
    context.actorOf(Props[JobEngineDomain], domain)

  def receive: Receive = Actor.emptyBehavior
}

class JobEngineDomain extends Actor {
  import JobEngine._
  import context.dispatcher

  private val queues = context.actorSelection(context.system.settings.config.getString("elixir.vivace.queue-manager") + "/" + self.path.name)
  private val poll = context.system.scheduler.schedule(0.millis, StepMillis.millis, self, Poll)
  private var count = 0

  override def postStop(): Unit = poll.cancel()

  def receive: Receive = {
    case Poll => queues ! VivaceQueues.TakeJob(VivaceQueues.DefaultQueuePath)
    case job: Job =>
      count += 1
      context.actorOf(Props(new JobWorker(job)), s"job-$count")
  }
}

class JobWorker(job: Job) extends Actor {
  import JobEngine._
  import context.dispatcher

  private val logging = IWLogging("JobEngine", job.watcher)
  @volatile private var stopped = false

  (job.watcher ? GetJobDetails(job.id, self)).recover { case _ => None }.foreach(self ! _)

  override def postStop(): Unit = stopped = true

  private def run(details: JobDetails): Unit = JobLogging.withLogging(logging) {
    JobLogging.info("JobEngine", s"Running ${details.jobname} for ${details.credentials.username}")
    // A step takes StepMillis; a stopped worker logs no more steps.
    for (line <- details.text.split('\n').iterator.takeWhile { _ => Thread.sleep(StepMillis); !stopped })
      JobLogging.info("JobEngine", line)
  }

  def receive: Receive = {
    case Some(details: JobDetails) => Future(run(details)).onComplete(_ => if (!stopped) self ! Done)
    case None => context.stop(self)
    case CancelJob => logging.cancel()
    case Done =>
      job.watcher ! JobFinished(job.id)
      context.stop(self)
  }
}
