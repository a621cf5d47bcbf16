/*
 * Runs jobs end to end through JobSubmitter on the test server. Each submit makes the user's
 * repository roots, sends a job whose text holds one line per step, and returns a future of the
 * CompletedJobInfo. The tests cover a successful job with its JSON log below /User/<name>/logs, an
 * unknown queue, a queue no engine takes, engines stopped until retries run out, timers of an
 * earlier attempt, and cancelling through JobProgressMonitor. Engines pick jobs up asynchronously,
 * so the helpers poll the monitor and the job log. Each test uses its own user name, so running
 * jobs and log folders do not mix.
 */
package com.alvator.v2.job

import scala.concurrent.{Await, Future}
import scala.concurrent.duration.DurationInt

import scala.util.Try

import akka.actor.{Actor, PoisonPill, Props}
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.DaCapoAPI.EnsureRepositoryRootsExist
import com.alvator.api.DaCapoSettings.getDaCapoClient
import com.alvator.api.SchedulerAPI.TriggerStatus.{Cancelled, Failed, NotStarted, Succeeded}
import com.alvator.api.VivaceAPI.{CreateIfNotExists, Job, JobFinished}
import com.alvator.api.VivaceSettings.{DefaultTimeout, getVivaceClient, waitFor}
import com.alvator.arch.{Credentials, LogMessage, Path}
import com.alvator.arch.job.{JobDebug, JobEntry, JobInfo}
import com.alvator.arch.security.Authentication
import com.alvator.ask._
import com.alvator.stubs.VivaceQueues.TakeJob
import com.alvator.v2.job.JobInfoAPI.{CompletedJobInfo, GetJobDetails, JobDetails}
import com.alvator.v2.job.JobProgressMonitor.{CancelJob, GetJobLog, GetRunningJobsInfo}
import com.alvator.v2.repository.remote.DaCapoRepository

object JobSubmitterTest {
  val domain = TestServer.domain
  /**
   * Lazy, so the server, user groups and monitor actor are set up once, by whichever test uses it
   * first.
   */
  lazy val monitor = { TestServer.system; TestServer.userGroups(); JobProgressMonitor.getActor() }
  /**
   * Matches the log line written when an engine accepts a job. Group 1 is the engine's actor path
   * and group 2 the attempt number: "Job accepted by e1 (1)" gives e1 and 1.
   */
  val Accepted = "Job accepted by (\\S+) \\((\\d+)\\)".r

  /** A user signed in (sign-in makes the repository roots) submits a job of that many steps. */
  def submit(user: Credentials, steps: Int, oc: OptConstraints = OptConstraints()): Future[CompletedJobInfo] = {
    monitor
    getDaCapoClient(domain) ! EnsureRepositoryRootsExist(user)
    // Steps are joined by newlines, so steps = 2 gives "step 1\nstep 2". Unset constraints are
    // filled from the domain's defaults before the job is submitted.
    JobSubmitter.submit(JobDetails(user, "report", (1 to steps).map("step " + _).mkString("\n")), oc.orElseDefaults(domain))
  }

  def await(f: Future[CompletedJobInfo]): CompletedJobInfo = Await.result(f, 20.seconds)

  /** The job log written to the repository, read back through copyToOutput. */
  def read(user: Credentials, info: CompletedJobInfo): String = Authentication.withCredentials(user) {
    // copyToOutput takes the log path as a string and reads it under the user's credentials. The
    // body's bytes are decoded as UTF-8.
    JobSubmitter.copyToOutput(info.logFile.right.get.toString, "log.json", "attachment").bytes.utf8String
  }

  /**
   * Evaluates f every 50 ms, at most 200 times (about ten seconds), and returns the first Some. If
   * none comes, .get on None throws and fails the test.
   */
  def eventually[T](f: => Option[T]): T =
    Iterator.continually { Thread.sleep(50); f }.take(200).collectFirst { case Some(t) => t }.get

  /**
   * The id of the first running job the monitor lists for this user, polled until one appears.
   */
  def running(user: Credentials): String = eventually(waitFor(monitor ? GetRunningJobsInfo(user)).info.headOption.map(_.id))

  def log(user: Credentials, id: String): Seq[JobEntry] = waitFor(monitor ? GetJobLog(user, id)).entries
}

class JobSubmitterTest {
  import JobSubmitterTest._

  @Test def jobCompletesWithItsLogInTheRepository(): Unit = {
    val user = TestServer.user("ann")
    val info = await(submit(user, 2))
    assertEquals(Succeeded, info.status)
    assertEquals(Path("/User/ann/logs"), info.logFile.right.get.parent)
    val json = read(user, info)
    // The whole log is passed as the assertion message, so a failure shows what was written.
    assertTrue(json, json.startsWith("[{\"type\":\"JobDebug\"") && json.contains("\"source\":\"JobEngine\",\"message\":\"step 2\""))
    Authentication.withCredentials(user) {
      val out = JobSubmitter.copyToOutput(info.logFile.right.get.toString, "log.json", "attachment")
      assertEquals("attachment; filename=\"log.json\"", out.headers("Content-Disposition"))
      // A log path that does not exist gives a response with code 400, not an exception.
      assertEquals(400, JobSubmitter.copyToOutput("/User/ann/logs/none.json", "x", "attachment").code)
    }
  }

  @Test def unknownQueueFailsTheJob(): Unit = {
    val user = TestServer.user("bob")
    val info = await(submit(user, 1, OptConstraints(Some("/queue/none"), waitForStart = Some(1))))
    assertEquals(NotStarted, info.status)
    assertTrue(read(user, info).contains("Invalid Queue: /queue/none"))
    // The wait is past the 1 s wait-for-start. The folder must still hold exactly one log file
    // afterwards.
    Thread.sleep(1500)
    val logs = Authentication.withCredentials(user)(new DaCapoRepository(domain).getChildren(info.logFile.right.get.parent))
    assertEquals(1, logs.size)
  }

  @Test def jobNoEngineTakesTimesOut(): Unit = {
    val user = TestServer.user("cy")
    monitor
    // The queue exists but nothing takes from it, so the 1 s wait-for-start ends in a JobTimeout
    // entry and status NotStarted.
    getVivaceClient(domain) ! CreateIfNotExists(Path("/queue/idle"), None)
    val info = await(submit(user, 1, OptConstraints(Some("/queue/idle"), waitForStart = Some(1))))
    assertEquals(NotStarted, info.status)
    assertTrue(read(user, info).contains("{\"type\":\"JobTimeout\""))
  }

  @Test def stoppedEngineIsRetriedUntilRetriesAreUsedUp(): Unit = {
    val user = TestServer.user("di")
    // A hundred steps keep the job running long enough for its engine to be stopped. With retry 1,
    // attempt 0 and its single retry, attempt 1, are each killed.
    val done = submit(user, 100, OptConstraints(retry = Some(1)))
    for (attempt <- 0 to 1) {
      // Waits until the log shows which engine accepted this attempt, then stops that engine
      // through its actor path.
      val engine = eventually(log(user, running(user)).collectFirst { case JobDebug(_, Accepted(e, n)) if n.toInt == attempt => e })
      TestServer.system.actorSelection(engine) ! PoisonPill
    }
    val info = await(done)
    assertEquals(Failed, info.status)
    val json = read(user, info)
    // The second kill uses up the one retry, so the job ends Failed and the log holds both the
    // retry and the final reason.
    assertTrue(json, json.contains("Retrying job") && json.contains("JobEngine terminated and retry count 1 reached"))
  }

  @Test def timersOfAnEarlierAttemptLeaveTheRetryAlone(): Unit = {
    val user = TestServer.user("gil")
    val queue = Path("/queue/manual")
    monitor
    getVivaceClient(domain) ! CreateIfNotExists(queue, None)
    val start = System.currentTimeMillis
    // Sleeps until the given number of seconds after start, or not at all if already past. Steps
    // therefore happen at fixed offsets however long earlier steps took.
    def at(seconds: Double): Unit = Thread.sleep(math.max(0, start + (seconds * 1000).toLong - System.currentTimeMillis))
    // Asks the vivace-queues actor for a job on the queue with a 200 ms timeout. Timeouts and
    // answers that are not a Job become None inside Try, so eventually keeps polling.
    def take(): Job = eventually(Try(Await.result(akka.pattern.ask(TestServer.system.actorSelection("/user/vivace-queues/default"), TakeJob(queue))(200.millis), 1.second).asInstanceOf[Job]).toOption)
    // This actor ignores every message, so the job advances only through what the test sends its
    // watcher.
    def engine() = TestServer.system.actorOf(Props(new Actor { def receive = Actor.emptyBehavior }))
    // waiting 2 s for an engine and 3 s for the end, once retried
    val done = submit(user, 1, OptConstraints(Some(queue.toString), waitForStart = Some(2), waitForEnd = Some(3), retry = Some(1)))
    val first = engine()
    // A defined answer to GetJobDetails for attempt 0 shows that the watcher accepted this engine
    // for the first attempt.
    assertTrue(waitFor(take().watcher ? GetJobDetails(0, first)).isDefined)
    at(1)
    first ! PoisonPill
    at(2.5)
    val retried = take()
    assertTrue(waitFor(retried.watcher ? GetJobDetails(1, engine())).isDefined)
    // At 4 s the retry, taken at 2.5 s, has used 1.5 s of its 3 s wait-for-end. A 3 s wait counted
    // from the first take would already have run out, so Succeeded shows the first attempt's
    // timers did not end the retry.
    at(4)
    retried.watcher ! JobFinished(1)
    assertEquals(Succeeded, await(done).status)
  }

  @Test def monitorShowsRunningJobAndCancelsIt(): Unit = {
    val user = TestServer.user("ed")
    val done = submit(user, 100)
    val id = running(user)
    // Another user sees none of ed's running jobs.
    assertTrue(waitFor(monitor ? GetRunningJobsInfo(TestServer.user("fay"))).info.isEmpty)
    // Waits until step 1 is logged, so the cancel reaches a job that is actually running.
    eventually(Some(log(user, id)).filter(_.contains(JobInfo("JobEngine", "step 1"))))
    monitor ? CancelJob(user, id)
    // An id the monitor does not know is answered with an Error log message.
    assertTrue(waitFor(monitor ? CancelJob(user, "0")).msg.isInstanceOf[LogMessage.Error])
    val info = Await.result(done, 3.seconds)
    assertEquals(Cancelled, info.status)
    // The missing "step 30" shows that the cancel stopped the 100-step job well before its end.
    assertFalse(read(user, info).contains("step 30"))
  }
}
