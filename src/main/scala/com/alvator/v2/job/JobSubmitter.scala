/*
 * Turns job constraints from HTTP request parameters or a string map into OptConstraints and back,
 * submits a job by starting an InfoWatcher actor and asking it for the completed job info, and
 * serves a stored result file as a download. submit returns a future; blockingSubmit waits on that
 * same future. Integer parameters that don't parse are logged and treated as absent rather than
 * failing the call.
 */
package com.alvator.v2.job

import akka.actor._
import akka.pattern.ask
import akka.util.Timeout
import com.alvator.api.ServiceAPI._
import com.alvator.arch.NamedLogger
import com.alvator.arch.{Domain, Elixir, LoggingHelper2, MimeInfo}
import com.alvator.http.server.{ErrorResponse, FileObjectResponse}
import com.alvator.v2.job.JobInfoAPI._
import com.alvator.v2.repository.remote.DaCapoRepository
import com.alvator.v2.repository.FileUtil

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

object JobSubmitter extends LoggingHelper2 {

    /**
     * The ask in submit and the wait in blockingSubmit both use this 24-hour limit, so a job
     * running longer fails with a timeout.
     */
    implicit val timeout: Timeout = 24.hours

    val ActivityLog = new NamedLogger("Activity")

    def constraintsFromRequest(request: Request): OptConstraints = {
        val queueId = request.param(ELX_JOB_QUEUE_ID)
        val waitForStart = getIntParam(request, ELX_WAIT_FOR_START)
        val waitForEnd = getIntParam(request, ELX_WAIT_FOR_END)
        val retry = getIntParam(request, ELX_JOB_RETRY)
        new OptConstraints(queueId, waitForStart, waitForEnd, retry)
    }

    def constraintsFromMap(map: Map[String, String]): OptConstraints = {
        val queueId = map.get(ELX_JOB_QUEUE_ID)
        val waitForStart = getIntParam(map, ELX_WAIT_FOR_START)
        val waitForEnd = getIntParam(map, ELX_WAIT_FOR_END)
        val retry = getIntParam(map, ELX_JOB_RETRY)
        new OptConstraints(queueId, waitForStart, waitForEnd, retry)
    }

    /**
     * Each value becomes a string, so constraintsFromMap can read it back: a retry of 3 becomes
     * "3" and then Some(3).
     */
    def constraintsToMap(constraints: JobConstraints): Map[String, String] = {
        Map(
            ELX_JOB_QUEUE_ID -> constraints.queueId,
            ELX_WAIT_FOR_START -> String.valueOf(constraints.waitForStart),
            ELX_WAIT_FOR_END -> String.valueOf(constraints.waitForEnd),
            ELX_JOB_RETRY -> String.valueOf(constraints.retry)
        )
    }

    def submit(details: JobDetails, constraints: JobConstraints): Future[CompletedJobInfo] = {
        log.info(s"submit with constraints: $constraints")
        val system = Elixir.get(classOf[ActorSystem])
        val domain: Domain = details.credentials.token.domain
        // Each call creates a new watcher actor, carrying the domain taken from the caller's
        // token.
        val iw = system.actorOf(Props(new InfoWatcher(domain, details, constraints, Nil)))
        (iw ? GetCompletedJobInfo).mapTo[CompletedJobInfo]
    }

    def blockingSubmit(details: JobDetails, constraints: JobConstraints): CompletedJobInfo = {
        // Blocks the calling thread until the job completes or the timeout passes.
        Await.result(submit(details, constraints), timeout.duration)
    }

    def copyToOutput(path: String, filename: String, disposition: String): Response = {
        val ext = FileUtil.getExtension(path)
        val mimeType = MimeInfo.mimeType(ext)
        val repository = new DaCapoRepository
        val file = repository.getFile(path)
        file match {
            case Some(fo) =>
                // With disposition "attachment" and filename "out.pdf", the header is: attachment;
                // filename="out.pdf".
                FileObjectResponse(mimeType, fo).withHeader("Content-Disposition", disposition + "; filename=\"" + filename + "\"")
            case None =>
                log.warn("Missing result file at " + path)
                // A missing result file is reported to the client as status 400.
                ErrorResponse(400, Some("Result file not found"))
        }
    }

    private def getIntParam(request: Request, s: String): Option[Int] = {
        // An absent parameter yields None silently; a value such as "abc" makes toInt throw, which
        // is logged and also yields None.
        try request.param(s).map(_.toInt) catch {
            case e: NumberFormatException =>
                log.warn(s"Bad value $s: ${request.param(s)} $e")
                None
        }
    }

    private def getIntParam(map: Map[String, String], s: String): Option[Int] = {
        try map.get(s).map(_.toInt) catch {
            case e: NumberFormatException =>
                log.warn(s"Bad value $s: ${map.get(s)} $e")
                None
        }
    }

}
