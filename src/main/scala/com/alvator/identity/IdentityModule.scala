/*
 * Routes identity requests to one child actor per domain, building each child on first use and
 * caching it in a map held by this actor. Messages that carry a domain are forwarded, so replies
 * go to the original sender. If building a child throws, an error is logged and the message is
 * dropped.
 */
package com.alvator.identity

import akka.actor._
import scala.collection.mutable.HashMap

import com.alvator.api.AmbienceModule
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.ShutdownHandler
import com.alvator.api.VivaceSettings._
import com.alvator.arch._

object IdentityModule extends AmbienceModule with LoggingHelper2 {
  val moduleName = "elx-identity"
  val actorProps = Props[IdentityModule]
}

class IdentityModule extends Actor
                        with LoggingHelper2
                        with ShutdownHandler {
  import com.alvator.api.IdentityAPI._
  
  val ActivityLog = new NamedLogger("log.Activity")
  implicit val exeCxt = context.dispatcher

  val map = new HashMap[Domain, ActorRef]

  def receive = {
    
    case x: Login =>
      lookup(x.domain) foreach (_ forward x)

    case x: Impersonate =>
      lookup(x.domain) foreach (_ forward x)
      
    case x: GetAdminCredentials =>
      lookup(x.domain) foreach (_ forward x)

    case x: CleanSessions =>
      lookup(x.credentials.token.domain) foreach (_ forward x)
      
    case x: StartDomain =>
      // Builds and caches the domain's child without forwarding anything, so a domain can start
      // before its first request.
      lookup(x.domain)

    case x: Logout =>
      lookup(x.token.domain) foreach (_ forward x)

      case Shutdown =>
      handleShutdown()    
  }
  
  def lookup(domain: Domain) : Option[ActorRef] = {
    try {
      // getOrElseUpdate evaluates buildIdentity only for an absent domain and stores nothing if it
      // throws, so a later message retries the build.
      Some(map getOrElseUpdate(domain, buildIdentity(domain)))
    } catch {
      case e: Exception =>
        log.error("Domain " + domain.name + " does not exist")
        None
    }
  }
  
  def buildIdentity(domain: Domain) = {
    // The result is discarded; if this call throws, no child is created and lookup returns None.
    getVivaceClient(domain)
    buildChild(Props(new IdentityDomain(domain)), domain.name)
  }

}
