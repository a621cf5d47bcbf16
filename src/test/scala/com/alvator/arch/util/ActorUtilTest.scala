/*
 * Checks that ActorUtil.createActor builds a router from a config with a count and gives None for
 * an unknown class. Also checks that ListActors.run logs the actor tree of the shared test server.
 */
package com.alvator.arch.util

import scala.collection.JavaConverters._

import akka.actor.Actor
import akka.routing.{GetRoutees, Routees}
import ch.qos.logback.classic.{Logger, LoggerContext}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory

import com.alvator.TestServer
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}

/**
 * Does nothing; it only serves as the routee class.
 */
class Idle extends Actor { def receive = Actor.emptyBehavior }

class ActorUtilTest {
  val system = TestServer.system

  @Test def createActorMakesARouterForACountAndNoneForABadClass(): Unit = {
    val cfg = ConfigFactory.parseString(s"""class = "${classOf[Idle].getName}", name = "pool", count = 3""")
    val pool = ActorUtil.createActor(system, "pool", cfg).get
    // With count = 3 a router comes back, and asking it for GetRoutees lists three routees.
    assertEquals(3, waitFor(akka.pattern.ask(pool, GetRoutees).mapTo[Routees]).routees.size)
    // An unknown class name gives None, not an exception.
    assertEquals(None, ActorUtil.createActor(system, "bad", ConfigFactory.parseString("class = NoSuch, name = bad")))
  }

  @Test def listActorsLogsTheActorTree(): Unit = {
    val appender = new ListAppender[ILoggingEvent]
    appender.start()
    LoggerFactory.getLogger(classOf[ListActors].getName).asInstanceOf[Logger].addAppender(appender)
    ListActors.run()
    // Reads the list under the appender's own lock, the lock Logback's AppenderBase holds while
    // appending, so a log event from another thread cannot change the list during the copy.
    def logged = appender.synchronized(appender.list.asScala.map(_.getFormattedMessage).toList)
    // Polls up to 50 × 100 ms = 5 s for a line naming /user/vivace/default; on failure the assert
    // message prints every line logged.
    for (_ <- 1 to 50 if !logged.exists(_.contains("/user/vivace/default"))) Thread.sleep(100)
    assertTrue(logged.toString, logged.exists(_.contains("/user/vivace/default")))
  }
}
