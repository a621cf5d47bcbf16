/*
 * LogLines.of attaches a recording appender to a named logback logger and returns the queue that
 * appender fills. Each test attaches it before acting, then polls with up to 30 seconds per line,
 * skipping lines until one with the wanted MDC field arrives.
 */
package com.alvator.arch

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import scala.util.Try

import ch.qos.logback.classic.{Logger, LoggerContext}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory

import com.alvator.TestServer
import com.alvator.TestServer.admin
import com.alvator.api.UserGroupAPI._
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}
import com.alvator.ask._

/** The lines a logger writes, each with the MDC it was written with. */
object LogLines {
  def of(name: String): LinkedBlockingQueue[(String, java.util.Map[String, String])] = {
    val lines = new LinkedBlockingQueue[(String, java.util.Map[String, String])]
    val appender = new AppenderBase[ILoggingEvent] {
      // The MDC map is taken from the event as it stood when the line was written.
      def append(e: ILoggingEvent): Unit = lines.add(e.getFormattedMessage -> e.getMDCPropertyMap)
    }
    appender.setContext(LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext])
    // A logback appender records nothing until it is started, and it needs its context set first.
    appender.start()
    LoggerFactory.getLogger(name).asInstanceOf[Logger].addAppender(appender)
    lines
  }
}

class AuditTest {
  @Test def aModulesRecordIsWrittenToTheAuditLogWithItsFields(): Unit = {
    // The appender is attached before the server starts, so lines written during start are
    // captured.
    val lines = LogLines.of("Audit")
    TestServer.system // the licence watcher records its first check
    var line = lines.poll(30, SECONDS)
    // poll answers null after 30 silent seconds, which ends the loop, and the assertion below then
    // fails on the null line.
    while (line != null && line._2.get("component") != "LicenceWatcher") line = lines.poll(30, SECONDS)
    // The message is the seven MDC fields joined by commas, in the order checked below.
    assertEquals("default,system,Arch,LicenceWatcher,licence,check,Licence Not Initialized", line._1)
    val mdc = line._2
    assertEquals(List("default", "system", "Arch", "LicenceWatcher", "licence", "check", "Licence Not Initialized"),
      List("domain", "user", "module", "component", "object", "verb", "info").map(mdc.get))
  }

  @Test def aDisabledUsersRefusedSignInIsRecorded(): Unit = {
    val lines = LogLines.of("Audit")
    val ug = TestServer.userGroups()
    waitFor(ug ? AddUser(admin, User("dee", false, true, false, Set(), ""), "Secret1"))
    ug ! PutUser(admin, UserUpdate("dee", enabled = Some(false)))
    assertTrue(Try(waitFor(ug ? Login("dee", "Secret1"))).isFailure)
    var line = lines.poll(30, SECONDS)
    while (line != null && line._2.get("user") != "dee") line = lines.poll(30, SECONDS)
    assertEquals("User disabled", line._2.get("info"))
  }
}
