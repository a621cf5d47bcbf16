/*
 * Runs one job on behalf of a caller: queues it on a queue manager, hands its details to the first
 * engine that asks for the current attempt, and watches that engine with timers and death notices.
 * Each attempt carries the retry counter as its id, so stale timers, queue replies and engine
 * requests from earlier attempts are ignored. A timeout or a dead engine either starts a new
 * attempt or fails the job, depending on the retry limit and cancellation. Once finished, the
 * collected log is written as JSON to storage and every listener is sent the final status with the
 * log and result paths.
 */
package com.alvator.v2.job

import scala.collection.mutable.ListBuffer
import scala.concurrent.{ ExecutionContextExecutor, Future }
import scala.concurrent.duration.DurationInt

import akka.actor.{ ActorRef, Terminated }
import akka.util.CompactByteString

import com.alvator.api.{ AmbienceSettings, DaCapoAPI, DaCapoSettings, SchedulerAPI, ShutdownHandler, VivaceSettings }
import com.alvator.api.SchedulerAPI.TriggerStatus.{ Cancelled, NotStarted, StartedButNotFinished }
import com.alvator.api.VivaceAPI.{ AddToJobQueue, Job, JobFinished, JobQueued, QueueNotFound }
import com.alvator.arch.{ Domain, LogMessage, LoggingHelper2 }
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.MimeTypes.JSON
import com.alvator.arch.Path
import com.alvator.arch.job.{ IJobLog, JobDebug, JobEntry }
import com.alvator.arch.job.{ JobError, JobInfo, JobLog, JobTimeout, JobWarn }
import com.alvator.arch.job.JobLogging.statusCode
import com.alvator.arch.job.JsonJobLogging.toJson
import com.alvator.arch.statsd.StatsD.timing
import com.alvator.arch.System.currentTimeMillis
import com.alvator.ask.{ Replyable, ReplyingActor }
import com.alvator.http.server.ExceptionResponse
import com.alvator.v2.job.JobInfoAPI.{ AddLogEntry, CancelJob, CompletedJobInfo, GetCompletedJobInfo, GetJobDetails, JobDetails }
import com.alvator.v2.job.JobInfoAPI.GetJobLog
import com.alvator.v2.job.JobProgressMonitor.{
  AddInfoWatcher,
  RemoveInfoWatcher
}

/**
 * Messages the watcher sends to itself; Run starts an attempt, the Ensure messages are its
 * timeouts.
 */
object InfoWatcher {
  object Run extends Serializable
  /** The timers of an attempt carry its id, so an earlier attempt's timer leaves a retry alone. */
  case class EnsureAccepted(id: Int)
  case class EnsureFinished(id: Int)
}

class InfoWatcher(domain: Domain, jobDetails: JobDetails, constraints: JobConstraints, listeners: Seq[ActorRef])
extends ReplyingActor with ShutdownHandler with LoggingHelper2 {

  import InfoWatcher._

  /**
   * Used both by the scheduler timers and by the future that writes the finished log.
   */
  implicit val exeCxt: ExecutionContextExecutor              = context.dispatcher

  val qm: ActorRef                                           = VivaceSettings.getVivaceQueueManager(domain)

  private val StatsDTime                                     = "ambience.job.infowatcher.time"

  /**
   * The flags below describe the current attempt and are cleared by resetFlags; cancelled and
   * retry are kept across attempts.
   */
  private var queued: Boolean                                = false
  private var accepted: Boolean                              = false
  private var finished: Boolean                              = false
  private var failed: Boolean                                = false
  private var cancelled: Boolean                             = false
  /**
   * Id of the current attempt, starting at 0 and raised by tryAgain; it is what stale messages are
   * compared against.
   */
  private var retry: Int                                     = 0
  private var start: Long                                    = 0
  private var engine: Option[ActorRef]                       = None
  /**
   * Log of the whole job, kept across all attempts and never cleared, so a retried run shows each
   * earlier warning.
   */
  private val entries: ListBuffer[JobEntry]                  = new ListBuffer[JobEntry]()
  /**
   * Starts with the creator's listeners; GetCompletedJobInfo adds more.
   */
  private val jobPathListeners: ListBuffer[ActorRef]         = ListBuffer[ActorRef]() ++= listeners

  // Queue the job as soon as the watcher has been created
  self ! Run

  /**
   * Delivers msg back to this actor after timeoutSecs seconds; the timer is not kept, so it cannot
   * be cancelled and handlers must check the id instead.
   */
  def afterDelay(timeoutSecs: Int, msg: Any): Unit           =
    context.system.scheduler.scheduleOnce(timeoutSecs.seconds, self, msg)

  override def preStart(): Unit = {
    super.preStart()
    log.info("Starting " + self.path)
  }
  override def postStop(): Unit = {
    log.info("Stopping " + self.path)
    super.postStop()
  }

  def receiveReplyable[T]: PartialFunction[Replyable[T], T] = {

    // only an engine working on the current attempt may take the job
    case GetJobDetails(id, eng) =>
      if (id != retry || cancelled || failed) None
      else {
        start = currentTimeMillis
        accepted = true
        engine = Some(eng)
        context.watch(eng)

        entries += JobDebug("InfoWatcher", s"Job accepted by ${eng.path} ($id)")
        entries += JobDebug("InfoWatcher", s"Job waitForEnd: ${constraints.waitForEnd}")

        JobProgressMonitor.getActor ! AddInfoWatcher(jobDetails.credentials, jobDetails.jobname, self)
        // Starts the run timeout for this attempt only; a later attempt has a different id.
        afterDelay(constraints.waitForEnd, EnsureFinished(id))

        Some(jobDetails)
      }

    case GetJobLog => JobLog(entries.toList).asInstanceOf[T]
  }

  def receiveOther: PartialFunction[Any, Unit] = {

    // Used for the first attempt and, through tryAgain, for each retry with the raised id.
    case Run =>

      log.info(s"Job ${jobDetails.jobname} starting")

      if (jobDetails.credentials.isAnon) {
        val dacapo = DaCapoSettings.getDaCapoClient(domain)
        dacapo ! DaCapoAPI.EnsureRepositoryRootsExist(jobDetails.credentials)
      }

      qm ! AddToJobQueue(constraints.queueId, Job(retry, self))
      log.debug(s"Job ${jobDetails.jobname} queued on ${constraints.queueId}")
      entries += JobDebug("InfoWatcher", "Job queued")
      afterDelay(constraints.waitForStart, EnsureAccepted(retry))

    case JobQueued(id) =>
      log.debug(s"Job ${jobDetails.jobname} queued successfully (retry $id)")
      queued = true

    // fail only queues JobFinished, so the JobTimeout entry added after it still lands in the
    // written log.
    case EnsureAccepted(id) => if (id == retry && !accepted && !finished) {
      log.debug(s"Job ${jobDetails.jobname} not started")
      fail(JobError("InfoWatcher", "NotStarted"))
      entries += JobTimeout()
    }

    // A job completes once, though a failure and the engine's end may both report it.
    case JobFinished(id) => if (id == retry && !finished) {
      log.info(s"Job ${jobDetails.jobname} finished: $id")
      finished = true
      engine = None

      val jobLog: JobLog = JobLog(entries.toList)
      // finished is already true here, so an accepted run gets its status from the log entries.
      val status = triggerStatus(jobLog)
      // Listeners hear nothing if the write fails with anything other than an ExceptionResponse,
      // since only that case is recovered.
      writeJobLogToDisk(jobLog).map { logPath =>
        val resultPath = jobLog.result.map(_.location)
        val msg = CompletedJobInfo(status, logPath, resultPath)
        jobPathListeners.foreach(_ ! msg)
      }

      JobProgressMonitor.getActor ! RemoveInfoWatcher(self)
      val stop = currentTimeMillis
      // A job that no engine accepted has no run time.
      if (start > 0) timing(StatsDTime, (stop - start).toInt)
    }

    case EnsureFinished(id) => if (id == retry && !finished) {
      // Example with constraints.retry = 2: attempts 0 and 1 retry on timeout, and attempt 2
      // fails, so the job gets three attempts in all.
      if (retry >= constraints.retry || cancelled) {
        entries += JobTimeout()
        fail(JobError("InfoWatcher", s"JobEngine timed out and retry count ${constraints.retry} reached"))
      } else {
        tryAgain(JobWarn("InfoWatcher", "JobEngine timed out"))
      }
    }

    case QueueNotFound(id, path) => if (id == retry) {
      log.error(s"Job ${jobDetails.jobname} queue not found: $path")
      fail(JobError("InfoWatcher", s"Invalid Queue: $path"))
    }

    case AddLogEntry(entry) => entries += entry

    // The sender gets CompletedJobInfo once the log write completes, provided it registers before
    // then.
    case GetCompletedJobInfo => jobPathListeners += sender

    // Cancellation does not stop the job at once: it blocks new acceptances and makes the next
    // timeout or engine death fail instead of retrying.
    case CancelJob =>
      log.debug(s"Job ${jobDetails.jobname} cancelled")
      entries += JobInfo("InfoWatcher", "Cancel request received")
      cancelled = true
      engine.foreach(_ ! CancelJob)

    case Terminated(actor) =>
      // Only the engine holding the current attempt counts; resetFlags and JobFinished clear
      // engine, so deaths of earlier engines are ignored.
      if (Some(actor) == engine) {
        log.debug(s"Job ${jobDetails.jobname} engine terminated")
        if (!finished) {
          if (retry >= constraints.retry || cancelled) {
            fail(JobError("InfoWatcher", s"JobEngine terminated and retry count ${constraints.retry} reached"))
          } else {
            tryAgain(JobWarn("InfoWatcher", "JobEngine terminated"))
          }
        }
      }

    case AmbienceSettings.Shutdown => handleShutdown
  }

  def resetFlags(): Unit = {
    queued = false
    accepted = false
    finished = false
    failed = false
    engine = None
  }

  /**
   * Raising retry before Run makes every timer and reply tagged with the old id a no-op.
   */
  def tryAgain(entry: JobEntry): Unit = {

    log.debug(s"Job ${jobDetails.jobname} retrying")
    entries += entry
    entries += JobInfo("InfoWatcher", "Retrying job")

    resetFlags()
    retry += 1
    self ! Run
  }

  /**
   * Finishing goes through a JobFinished message for the current id rather than inline, so the
   * usual once-only check in that handler applies.
   */
  def fail(entry: JobEntry): Unit = {
    log.error(s"fail: $entry")
    entries += entry
    failed = true
    self ! JobFinished(retry)
  }

  def triggerStatus(jobLog: JobLog): SchedulerAPI.TriggerStatus = {
    // Cancelled wins over everything; otherwise the job counts as started only if it was both
    // queued and accepted.
    if (cancelled) Cancelled
    else queued && accepted match {
      case true  => if (finished) statusCode(jobLog.entries) else StartedButNotFinished
      case false => NotStarted
    }
  }

  /**
   * Anonymous users get a temp folder, and their repository roots are ensured before it is used;
   * e.g. user "u" maps to /Temp/u or /User/u.
   */
  def userDir(dacapo: ActorRef): Path = {
    if (jobDetails.credentials.isAnon) {
      dacapo ! DaCapoAPI.EnsureRepositoryRootsExist(jobDetails.credentials)
      Path(s"/Temp/${jobDetails.credentials.username}")
    } else {
      Path(s"/User/${jobDetails.credentials.username}")
    }
  }

  def writeJobLogToDisk(jobLog: IJobLog): Future[Either[LogMessage, Path]] = {
    import com.alvator.ask.ReplyActorRef
    import VivaceSettings.DefaultTimeout
    import DaCapoAPI.{ AddFolder, AddTempFileOk }

    // Entries are serialised as JSON and stored as UTF-8 bytes in a logs folder under the user's
    // directory.
    val text = toJson(jobLog.entries.toList)
    val dacapo = DaCapoSettings.getDaCapoClient(domain)
    val folder = userDir(dacapo) / "logs"
    val payload = Some(CompactByteString(text.getBytes("UTF-8")))

    val msg = AddTempFileOk(jobDetails.credentials, JSON, Some(folder), payload)

    // The folder is created with a one-way message before the file request, which relies on the
    // storage client handling them in order.
    dacapo ! AddFolder(jobDetails.credentials, folder.parent, folder.name)

    (dacapo ? msg)
      .map { md => Right(md.path) }
      .recover {
        // A storage error becomes Left with the response text; the listeners still receive a
        // CompletedJobInfo carrying that Left.
        case err: ExceptionResponse => Left(Error(err.getResponse().toString))
      }
  }
}
