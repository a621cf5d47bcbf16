/*
 * Checks how JobConstraints builds BasicJobConstraints (queue, wait-for-start, wait-for-end,
 * retry) from three sources: the domain's stored defaults, per-queue records reached through
 * QueueMapPath, and hard-coded values used when a number does not parse. The companion writes that
 * data once through the domain keeper. Each test touches the lazy `stored` first, so the data is
 * present whatever order JUnit runs them in. The class also checks how OptConstraints fills unset
 * fields and how JobSubmitter reads them from request parameters.
 */
package com.alvator.v2.job

import akka.util.ByteString
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.ServiceAPI.Request
import com.alvator.api.VivaceAPI.QueueMapPath
import com.alvator.arch.{Path, TokenHelper}
import com.alvator.v2.job.JobInfoAPI._

object JobConstraintsTest {
  val domain = TestServer.domain
  /** Domain defaults with a bad wait-for-start; queue "fast" with a bad wait-for-end. */
  lazy val stored = {
    TestServer.system
    TestServer.userGroups()
    val dk = TokenHelper.forDomain(domain).dk
    dk.setText(JobConstraints.constraintsPath,
      "<constraints><queue>slow</queue><wait-for-start>soon</wait-for-start><wait-for-end>90</wait-for-end><retry>2</retry></constraints>")
    dk.setText(QueueMapPath / "fast", "/queue/fast")
    dk.setText(Path("/queue/fast"), "<queue><wait-for-start>5</wait-for-start><wait-for-end>1.5</wait-for-end><retry>1</retry></queue>")
    dk.setText(Path("/queue/broken"), "<queue><retry>")
    dk.setText(QueueMapPath / "broken", "/queue/broken")
  }
}

class JobConstraintsTest {
  import JobConstraintsTest._

  @Test def storedConstraintsFallBackOnBadNumbers(): Unit = {
    stored
    // Worked case: the domain record gives queue slow, wait-for-end 90 and retry 2, but "soon"
    // does not parse, so wait-for-start falls back to 60.
    assertEquals(BasicJobConstraints("slow", 60, 90, 2), JobConstraints.defaults(domain))
    // The record for fast gives 5 and retry 1, but "1.5" is not a whole number. Its wait-for-end
    // becomes the hard-coded 60, not the domain's 90.
    assertEquals(BasicJobConstraints("fast", 5, 60, 1), JobConstraints.defaultForQueue(domain, "fast"))
    // unparsable queue data: every value hard-coded; a queue without data: the domain's values
    assertEquals(BasicJobConstraints("broken", 60, 60, 3), JobConstraints.defaultForQueue(domain, "broken"))
    // The queue name is kept as given even when no map entry exists for it.
    assertEquals(BasicJobConstraints("other", 60, 90, 2), JobConstraints.defaultForQueue(domain, "other"))
  }

  @Test def optionalConstraintsAreFilledInOrder(): Unit = {
    stored
    val given = OptConstraints(waitForEnd = Some(7))
    // orElse keeps every set field and takes only unset ones from its argument. Here waitForEnd
    // stays 7, the queue and start come in as q and 1, and retry stays None because neither side
    // sets it.
    assertEquals(OptConstraints(Some("q"), Some(1), Some(7), None), given.orElse(OptConstraints(Some("q"), Some(1), Some(9))))
    assertEquals(BasicJobConstraints("slow", 60, 7, 2), given.orElseDefaults(domain))
    // With queue fast, the unset fields come from that queue's record (5 and 1), while the given 7
    // still wins.
    assertEquals(BasicJobConstraints("fast", 5, 7, 1), given.copy(queueId = Some("fast")).orElseDefaults(domain))
  }

  @Test def nonNumericRequestValueIsLeftUnset(): Unit = {
    val params = Map(ELX_JOB_QUEUE_ID -> Seq("fast"), ELX_WAIT_FOR_START -> Seq("abc"), ELX_JOB_RETRY -> Seq("2"))
    val request = Request(Path("/job"), "GET", Path(Nil), Path(Nil), None, None, Map(), Map(), params, ByteString.empty, "")
    // "abc" gives None instead of an error, retry "2" gives Some(2), and the absent wait-for-end
    // parameter stays None.
    assertEquals(OptConstraints(Some("fast"), None, None, Some(2)), JobSubmitter.constraintsFromRequest(request))
  }
}
