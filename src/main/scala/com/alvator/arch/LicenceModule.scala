/*
 * Routes licence requests to one watcher actor per domain. Each request carrying a domain is
 * forwarded to that domain's watcher, which is built on the first request naming it and cached in
 * a map. Shutdown is handed to the shared shutdown handler.
 */
package com.alvator.arch

import akka.actor._

import com.alvator.api._
import com.alvator.api.LicenceAPI._
import com.alvator.api.AmbienceSettings.Shutdown

import scala.collection.mutable.HashMap

object LicenceModule extends AmbienceModule with LoggingHelper2 {
  val moduleName= "elx-licence"
  val actorProps= Props[LicenceModule]
}

class LicenceModule extends Actor with LoggingHelper2 with ShutdownHandler {
  val ActivityLog= new NamedLogger("log.Activity")

  implicit val exeCxt= context.dispatcher

  /**
   * This map is touched only while handling messages, so the actor's one-message-at-a-time
   * processing keeps it consistent without locks.
   */
  val map= new HashMap[Domain, ActorRef]

  def receive= {
    // These two only make sure the watcher exists; no reply is sent.
    case ForDomain               (domain) => lookup(domain)
    case StartDomain             (domain) => lookup(domain)
    // Forward keeps the original sender, so the watcher replies straight to the caller.
    case deploy@DeployLicence   (domain,_) => lookup(domain) forward deploy
    case gp@GetLicenceProperties(domain) => lookup(domain) forward gp
    case wp@WatchLicenceProperties(domain,_) => lookup(domain) forward wp
    case up@UnwatchLicenceProperties(domain,_) => lookup(domain) forward up

    case Shutdown => handleShutdown
  }

  // one watcher child per domain, created on first use
  def lookup(domain: Domain)=
                    // The default argument is by-name, so buildWatcher runs only when the domain
                    // is missing.
                    map.getOrElseUpdate(domain, buildWatcher(domain))

  def buildWatcher(domain: Domain)= buildChild(
                       Props(new LicenceWatcher(domain)), domain.name)
}
