/*
 * Tracks whether one domain's licence is valid by watching the licence node in the Vivace store,
 * re-validating whenever its contents arrive and re-checking expiry hourly. Each LicenceWatcher
 * actor serves a single domain and publishes its result into the shared validDomains map, which
 * isValid(domain) reads from any thread. A deploy writes the licence to the store and is answered
 * only after the resulting NodeData has been validated. Requests for properties that arrive before
 * the first validation are stashed and replayed by logStatus, which also notifies registered
 * watchers.
 */
package com.alvator.arch

import java.util.concurrent._
import java.util.concurrent.atomic.AtomicReference

import akka.actor._
import akka.util.CompactByteString
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.AuditAPI.{Component, ComponentAuditMessage, Failure, Success}
import com.alvator.api.LicenceAPI._
import com.alvator.api.ShutdownHandler
import com.alvator.api.VivaceAPI.{CreateIfNotExists, NodeData, WatchContents}

import scala.collection.mutable.HashSet
import scala.concurrent.ExecutionContextExecutor
import scala.concurrent.duration.Duration

import com.alvator.api.VivaceSettings.getVivaceClient

import Licence._

object LicenceWatcher extends LoggingHelper {
  object CheckExpiry extends Serializable

  /**
   * Shared by every watcher actor and used as a concurrent set: a domain is present only while its
   * latest validation succeeded.
   */
  private val validDomains: ConcurrentHashMap[Domain, Unit] = new ConcurrentHashMap[Domain, Unit]()
  val auditMessage = ComponentAuditMessage(Component("Arch", "LicenceWatcher"))

  def isValid(domain: Domain): Boolean = validDomains.containsKey(domain)
}

import LicenceWatcher._

class LicenceWatcher(domain: Domain) extends Actor with Stash with ShutdownHandler with LoggingHelper2 {
  implicit val exeCxt: ExecutionContextExecutor = context.dispatcher

  val vivace = getVivaceClient(domain)
  log.info("Running")
  private var licenceCheckDone = false
  /**
   * Starts as an error so isValid() is false until the first NodeData is validated; None means
   * valid.
   */
  private val licenceError = new AtomicReference[Option[String]](Some("Licence Not Initialized"))
  private val licenceProps = new AtomicReference[Map[String, String]](Map[String, String]())
  private val watchers = new HashSet[ActorRef]()
  private var deployer: Option[ActorRef] = None

  vivace ! WatchContents(LicencePath, self)
  // Re-check the licence expiry immediately and then every hour
  context.system.scheduler.schedule(Duration(0, TimeUnit.MILLISECONDS),
                                    Duration(1, TimeUnit.HOURS), self, CheckExpiry)

  def isValid(): Boolean = licenceError.get.isEmpty
  def errorMessage(): LogMessage = licenceError.get.map(new LogMessage.Error(_)).getOrElse(LogMessage.None)
  def licenceProperties(): Map[String, String] = licenceProps.get

  def receive: Receive = {
    case CheckExpiry ⇒
      // Only refreshes licenceProps, or clears it on expiry; licenceError, validDomains and
      // watchers are left untouched.
      val msg = verifyExpiry(licenceProperties).getOrElse("Ok")
      log.debug("CheckExpiry: " + msg)

    case NodeData(LicencePath, data) ⇒
      log.debug("ValidateLicence")
      validateLicence(data)

    case NodeData(path, _) ⇒
      log.error("Unexpected data for path: " + path)

    // Only one deploy is in flight at a time, and later ones are stashed. The sender is answered
    // in logStatus once the written licence comes back as NodeData.
    case DeployLicence(`domain`, licence) ⇒
      if (deployer.isDefined) {
        log.debug("Stashing deploy")
        stash()
      }
      else {
        deployer = Some(sender)
        vivace ! CreateIfNotExists(LicencePath, Some(CompactByteString(licence)), overwrite = true)
      }

    case GetLicenceProperties(`domain`) ⇒
      if (licenceCheckDone)
        sender ! LicenceProperties(domain, licenceProperties, errorMessage)
      else {
        log.debug("Stashing getLicenceProperties")
        stash()
      }

    case WatchLicenceProperties(`domain`, watcher) ⇒
      watchers += watcher
      watcher ! LicenceProperties(domain, licenceProperties, errorMessage)

    case UnwatchLicenceProperties(`domain`, watcher) ⇒
      watchers -= watcher

    case Shutdown ⇒ handleShutdown()
  }

  private def validateLicence(data: CompactByteString): Unit = {
    val licence = data.utf8String.trim
    // Empty or whitespace-only data counts as uninitialised rather than as a parse failure.
    if (licence.length > 0) licenceError.set(loadLicence(licence) match {
        case Left(msg) => Some(msg)
        case Right(props) => checkProps(props)
      })
    else licenceError.set(Some("Licence Not Initialized"))
    logStatus()
  }

  private def logStatus(): Unit = {
    // The replayed messages are handled after this method returns, so stashed gets see
    // licenceCheckDone true and stashed deploys see deployer already reset to None.
    licenceCheckDone = true
    unstashAll()

    licenceError.get match {
      case Some(s) ⇒
        warn(s)
        Audit.record(auditMessage(domain, "system", Failure("licence", "check", s)))
        info(s"Licence error: $s")
        validDomains.remove(domain)

      case None ⇒
        Audit.record(auditMessage(domain, "system", Success("licence", "check", "ok")))
        info("Licence verified")
        validDomains.put(domain, ())
    }
    val msg = LicenceProperties(domain, licenceProperties, errorMessage)
    deployer.foreach(_ ! msg)
    deployer = None
    watchers.foreach(_ ! msg)
  }

  private def checkProps(props: Map[String, String]): Option[String] = {
    // A missing domain defaults to this domain and passes. A missing or non-integer major-version
    // becomes 0, so licence 3 against product 4 is rejected, while 5 against 4 is accepted.
    val domainName = props.getOrElse("domain", domain.name)

    if (domainName != domain.name)
      fail("Licence domain=" + domainName + " does not match " + domain.name)
    else {
      val productName = props.getOrElse("product", "undefined")
      val majorVersion = props.get("major-version").flatMap(_.toOptInt).getOrElse(0)
      val product = Elixir.get(classOf[Product])

      // A missing product definition throws out of receive instead of being recorded as a licence
      // error.
      if (Option(product).isEmpty)
        throw new IllegalStateException("No product definition installed")

      if (productName != product.name)
        fail("Licence product=" + productName + " does not match " + product.name)
      else if (majorVersion < product.majorVersion)
        // This branch returns the error without clearing licenceProps.
        Some(s"Licence major-version=$majorVersion does not match product ${product.majorVersion}")
      else verifyExpiry(props)
    }
  }

  /**
   * Stores the map returned by Licence.verifyExpiry as the current properties on success; on
   * failure, clears them through fail.
   */
  private def verifyExpiry(props: Map[String, String]): Option[String] = Licence.verifyExpiry(props) match {
    case Left(msg) =>
      fail(msg)

    case Right(props1) =>
      licenceProps.set(props1)
      None
  }

  private def fail(msg: String): Option[String] = {
    licenceProps.set(Map[String, String]())
    Some(msg)
  }
}
