// Stand-in for the job queue manager of Vivace, the product's node store server (not in this
// repository): the queues of each domain, kept in memory by the child actor named after the domain.
// A queue is a node of the domain's Vivace store, found through VivaceAPI.QueueMapPath (an id that is
// not mapped is taken as the path itself); the manager keeps the default queue, DefaultQueue mapped
// to DefaultQueuePath. Engines take the queued jobs with TakeJob.
package com.alvator.stubs

import scala.collection.JavaConverters._
import scala.collection.immutable.Queue
import scala.collection.mutable

import akka.actor.{Actor, ActorRef, Props}
import akka.util.CompactByteString

import com.alvator.api.VivaceAPI._
import com.alvator.api.VivaceSettings
import com.alvator.arch.{Domain, Path}
import com.alvator.ask._
import com.alvator.v2.job.HardCodedJobConstraints

object VivaceQueues {
  val DefaultQueuePath = Path(HardCodedJobConstraints.queueId)

  /** Asked by an engine: answered with the oldest job of the queue at path, if there is one. */
  case class TakeJob(path: Path)

  case class Checked(path: Path, exists: Boolean, job: Job, replyTo: ActorRef)
}

class VivaceQueues extends Actor {
  for (domain <- context.system.settings.config.getStringList("elixir.server.domains").asScala)
    context.actorOf(Props[VivaceQueuesDomain], domain)

  def receive: Receive = Actor.emptyBehavior
}

class VivaceQueuesDomain extends Actor {
  import VivaceQueues._
  import VivaceSettings.DefaultTimeout
  import context.dispatcher

  private val queues = mutable.Map[Path, Queue[Job]]().withDefaultValue(Queue())
  private lazy val store = VivaceSettings.getVivaceClient(Domain(self.path.name))

  def receive: Receive = {
    case AddToJobQueue(queueId, job) =>
      val replyTo = sender()
      store ! CreateIfNotExists(QueueMapPath / DefaultQueue, Some(CompactByteString(DefaultQueuePath.toString)), overwrite = false)
      store ! CreateIfNotExists(DefaultQueuePath, None, overwrite = false)
      for {
        mapped <- store ? GetData(QueueMapPath / queueId)
        path = mapped.optData.filter(_.data.nonEmpty).map(d => Path(d.data.utf8String.trim)).getOrElse(Path(queueId))
        found <- store ? Exists(path)
      } self ! Checked(path, found.exists, job, replyTo)
    case Checked(path, true, job, replyTo) =>
      queues(path) = queues(path).enqueue(job)
      replyTo ! JobQueued(job.id)
    case Checked(path, false, job, replyTo) => replyTo ! QueueNotFound(job.id, path)
    case TakeJob(path) => queues(path).dequeueOption.foreach { case (job, rest) =>
      queues(path) = rest
      sender() ! job
    }
  }
}
