/*
 * Keeps track of running jobs inside a single actor. Each job's watcher actor is registered with a
 * user name, job name, start time and a sequential id, and is dropped when it is removed or when
 * it terminates. Queries only return jobs the caller may see: admins see all of them, other users
 * only their own. Log requests go to the job's watcher and its reply is piped back, while a cancel
 * sends a message to the watcher and answers after a fixed delay.
 */
package com.alvator.v2.job

import akka.actor._
import akka.pattern.pipe

import scala.collection.mutable.HashMap
import scala.concurrent.Future
import scala.concurrent.duration._

import com.alvator.arch._
import com.alvator.ask._
import com.alvator.api.AmbienceSettings._
import com.alvator.api._
import com.alvator.arch.job.JobLog

object JobProgressMonitor {
  case class AddInfoWatcher(credentials : Credentials, job : String, infoWatcher : ActorRef)
  case class RemoveInfoWatcher(infoWatcher : ActorRef)

  case class GetRunningJobsInfo(credentials : Credentials) extends  Replyable[RunningJobsInfo]
  case class RunningJobsInfo(info : Set[Info])
  case class Info(username : String, jobname : String, started : Long, id : String)

  case class GetJobLog(credentials : Credentials, id : String) extends  Replyable[JobLog]
  case class CancelJob(credentials : Credentials, id : String) extends  Replyable[CancelResult]
  case class CancelResult(msg : LogMessage)

  /**
   * Because this is a lazy val, the monitor actor is created once, on the first getActor call.
   */
  private lazy val root = {
    val system = Elixir.get(classOf[ActorSystem])
    system.actorOf(Props[JobProgressMonitor])
  }

  def getActor() = root
}

class JobProgressMonitor
    extends Actor
    with ShutdownHandler
    with LoggingHelper2 {

  import JobProgressMonitor._

  implicit val exeCxt = context.dispatcher
  /**
   * State is only touched inside receive, so the mutable map needs no locking.
   */
  val progress = new HashMap[ActorRef, Info]()
  /**
   * Incremented before use, so the first job gets id "1".
   */
  var serialId : Long = 0

  override def receive = {
    case AddInfoWatcher(creds, job, iw) => {
      // Watching makes Terminated clear the entry if the watcher stops without sending
      // RemoveInfoWatcher.
      context watch iw
      serialId = serialId + 1
      progress += iw -> Info(creds.username, job, System.currentTimeMillis(), serialId.toString)
    }

    case RemoveInfoWatcher(iw) => {
      context unwatch iw
      progress.remove(iw)
    }

    case GetRunningJobsInfo(creds) => {
      sender ! RunningJobsInfo(progress.values.filter(visible(creds)).toSet)
    }

    case GetJobLog(creds, id) => {
      // Captured before the asynchronous ask, since sender changes once the next message is
      // handled.
      val replyTo = sender
      val optInfo = progress.filter(p => visible(creds)(p._2)).find(p => p._2.id == id)

      val fRet = optInfo
          .map(pair => ReplyActorRef(pair._1).?(JobInfoAPI.GetJobLog)(VivaceSettings.DefaultTimeout))
          .getOrElse(Future(JobLog(Nil)))
      fRet pipeTo replyTo
    }

    case CancelJob(creds, id) => {
      val optInfo = progress.filter(p => visible(creds)(p._2)).find(p => p._2.id == id)

      optInfo match {
        case Some(pair) => {
          log.info(s"${creds.username} Cancelling job ${pair._2.username} ${pair._2.jobname} ${pair._1.path}")

          pair._1 ! JobInfoAPI.CancelJob

          // The reply comes after 5 seconds without any confirmation from the job and always
          // carries LogMessage.None.
          context.system.scheduler.scheduleOnce(
            Duration.apply(5, SECONDS),
            sender,
            CancelResult(LogMessage.None))
        }

        case None => {
          log.info(s"${creds.username} Cannot cancel job ${id}")
          // An unknown id and another user's job get the same error.
          sender ! CancelResult(LogMessage.Error(s"Cannot cancel job ${id}"))
        }
      }
    }

    case Terminated(actor) => {
      progress.remove(actor)
    }

    case Shutdown => handleShutdown
  }

  /**
   * Curried so that visible(creds) can be passed directly as a filter predicate.
   */
  def visible(creds : Credentials)(info : Info) = creds.isAdmin || creds.username == info.username
}
