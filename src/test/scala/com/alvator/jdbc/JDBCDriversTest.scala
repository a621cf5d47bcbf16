/*
 * Starts a test server whose config points the JDBC driver registry's seed file at the
 * jdbc-drivers.json test resource. It then drives the default domain's registry through Get, Add,
 * Edit and Delete messages. Finally it stores an unreadable entry and starts a second JDBCDrivers
 * actor on the same domain, which must load exactly the two drivers left in the store.
 */
package com.alvator.jdbc

import java.io.File

import akka.actor.{ActorRef, Props}
import akka.util.CompactByteString
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.JDBCDriversAPI._
import com.alvator.api.VivaceAPI.SetData
import com.alvator.api.VivaceSettings.{DefaultTimeout, getVivaceClient, waitFor}
import com.alvator.arch.Path
import com.alvator.ask._

class JDBCDriversTest {
  val init = new File(getClass.getResource("/jdbc-drivers.json").toURI).getPath
  val system = TestServer.start(s"""elixir.jdbc.drivers.init = "$init"""")

  /**
   * Sleeps 100 ms and asks Get again, at most 100 times, stopping once the set has n members. If n
   * is never reached it returns the last set seen, so the mismatch fails the caller's assertion
   * instead of hanging the test.
   */
  def drivers(ref: ActorRef, n: Int): Set[JDBCDriver] = {
    var ds = Set[JDBCDriver]()
    for (_ <- 1 to 100 if ds.size != n) { Thread.sleep(100); ds = waitFor(ref ? Get).drivers }
    ds
  }

  /**
   * The registry is found by retrying actorSelection plus resolveOne up to 100 times, 50 ms apart,
   * and the first success is used. If none succeeds, find gives None and the first .get fails the
   * test.
   */
  @Test def driversAreSeededAddedEditedDeletedAndLoadedAgainFromTheStore(): Unit = {
    // A client reaches a domain's registry by its path below the module.
    // The module builds it when StartDomain arrives, after the start returns.
    val jdbc = Iterator.fill(100) { Thread.sleep(50); system.actorSelection("/user/elx-jdbc-drivers/default") }
      .map(s => scala.util.Try(waitFor(s.resolveOne()))).find(_.isSuccess).get.get
    val seeded = drivers(jdbc, 2)
    assertEquals(Set("H2", "PostgreSQL"), seeded.map(_.name))
    val added = waitFor(jdbc ? Add(JDBCDriver(name = "Derby", className = "org.apache.derby.jdbc.ClientDriver", url = "jdbc:derby:db")))
    assertTrue((seeded + added).map(_.id).forall(_.startsWith("driver-")))
    assertEquals(3, (seeded + added).map(_.id).size)
    val h2 = seeded.find(_.name == "H2").get.copy(url = "jdbc:h2:mem:other")
    jdbc ! Edit(h2)
    jdbc ! Delete(seeded.find(_.name == "PostgreSQL").get.id)
    assertEquals(Set(h2, added), waitFor(jdbc ? Get).drivers)
    // An unreadable stored entry is skipped; the store is not seeded again.
    getVivaceClient(TestServer.domain) ! SetData(Path("/module/jdbc/bad"), CompactByteString("{"), None)
    // The second registry is created at the top level rather than under the module, so its state
    // can only come from what the first one stored.
    val restarted = system.actorOf(Props(new JDBCDrivers(TestServer.domain)))
    assertEquals(Set(h2, added), drivers(restarted, 2))
  }
}
