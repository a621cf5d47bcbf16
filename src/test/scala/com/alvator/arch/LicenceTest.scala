/*
 * Drives the licence actors. At first the root answers and tells watchers "Licence Not
 * Initialized"; it then refuses a licence whose signature doesn't verify and tells watchers so. A
 * newly made LicenceWatcher answers the same, and deploying blank text resets the state once the
 * watch is dropped. The other tests call Licence and ProductName directly, covering text without a
 * usable signature, expiry dates, and a product name checked against system properties.
 */
package com.alvator.arch

import scala.concurrent.duration._
import scala.util.Try

import akka.actor.ActorDSL.inbox
import akka.actor.Props
import com.typesafe.config.ConfigFactory
import org.joda.time.LocalDate
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.LicenceAPI._
import com.alvator.api.LicenceSettings.getLicenceRoot
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}
import com.alvator.arch.security.Authentication
import com.alvator.ask._

class LicenceTest {
  implicit val system = TestServer.system
  val d = TestServer.domain
  // A well-formed DSA signature (r = s = 1) that no key made, so it verifies as false.
  val NotSigned = "+MAYCAQECAQE="
  /**
   * The text has one property per line, with the signature as the last line.
   */
  val Unsigned = s"product=Report\nexpiry=none\nAccess.Report=5\n$NotSigned\n"
  val NotInitialized = LogMessage.Error("Licence Not Initialized")

  @Test def deployedLicenceNotSignedByTheMakerIsRefusedAndWatchersAreTold(): Unit = {
    val licence = getLicenceRoot
    assertEquals(LicenceProperties(d, Map(), NotInitialized), waitFor(licence ? GetLicenceProperties(d)))
    val in = inbox()
    licence ! WatchLicenceProperties(d, in.getRef())
    // Watching answers the current properties at once, before any deploy.
    assertEquals(LicenceProperties(d, Map(), NotInitialized), in.receive(10.seconds))
    val refused = LicenceProperties(d, Map(), LogMessage.Error("Verify Error"))
    assertEquals(refused, waitFor(licence ? DeployLicence(d, Unsigned)))
    assertEquals(refused, in.receive(10.seconds))
    val restarted = system.actorOf(Props(new LicenceWatcher(d))) // asked before its first check
    // The new watcher must answer the refused properties too.
    assertEquals(refused, waitFor(restarted ? GetLicenceProperties(d)))
    // It is stopped so it does not outlive the test in the shared system.
    system.stop(restarted)
    // Licence lookups run under admin credentials, and a refused licence gives no properties.
    Authentication.withCredentials(TestServer.admin) {
      assertEquals(None, Licence.property("Access.Report"))
      assertTrue(Licence.isEmpty())
    }
    licence ! UnwatchLicenceProperties(d, in.getRef())
    assertEquals(LicenceProperties(d, Map(), NotInitialized), waitFor(licence ? DeployLicence(d, " \n")))
    // No notice may come after the unwatch, so receive times out after a second and the Try fails.
    assertTrue(Try(in.receive(1.second)).isFailure)
  }

  @Test def licenceTextWithoutAValidSignatureIsRefused(): Unit = {
    assertEquals(Left("Licence not available"), Licence.loadLicence("expiry=none"))
    // A last line that can't be read as a signature fails with the exception's text.
    assertTrue(Licence.loadLicence("expiry=none\n+AAAA").left.get.startsWith("Exception: "))
  }

  @Test def expiryRules(): Unit = {
    def check(expiry: String) = Licence.verifyExpiry(Map("expiry" -> expiry))
    assertTrue(check("none").isRight)
    assertTrue(check(new LocalDate().plusDays(1).toString).isRight)
    assertEquals(Left("Expired: 2000-01-01"), check("2000-01-01"))
    val today = new LocalDate().toString
    // A licence that expires today counts as expired, while tomorrow's passes.
    assertEquals(Left("Expired: " + today), check(today))
    assertEquals(Left("Can't parse date: soon"), check("soon"))
    assertEquals(Left("No expiry date"), Licence.verifyExpiry(Map("product" -> "Report")))
    assertEquals(Right(Map()), Licence.verifyExpiry(Map()))
  }

  @Test def productNameNotSignedByTheMakerIsRefused(): Unit = {
    assertNull(Elixir.get(classOf[Product]))
    assertEquals("Invalid signature: ", Try(ProductName.getName()).failed.get.getMessage)
    java.lang.System.setProperty("elixir.product.name", "Report")
    java.lang.System.setProperty("elixir.product.signature", NotSigned)
    // Makes ConfigFactory reread the system properties just set; the finally block does this again
    // after clearing them, so later tests don't see them.
    ConfigFactory.invalidateCaches()
    try assertEquals("Invalid product name: Report", Try(ProductName.getName()).failed.get.getMessage)
    finally {
      java.lang.System.clearProperty("elixir.product.name")
      java.lang.System.clearProperty("elixir.product.signature")
      ConfigFactory.invalidateCaches()
    }
  }
}
