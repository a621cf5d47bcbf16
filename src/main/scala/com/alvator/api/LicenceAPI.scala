package com.alvator.api

import akka.actor.ActorRef

import com.alvator.arch.{Domain, LogMessage}
import com.alvator.ask.Replyable

/** The messages of the licence module (LicenceModule) and its per-domain LicenceWatcher. */
object LicenceAPI {
  val ForDomain = UserGroupAPI.ForDomain
  type ForDomain = UserGroupAPI.ForDomain
  val StartDomain = UserGroupAPI.StartDomain
  type StartDomain = UserGroupAPI.StartDomain

  /** The licence's properties (empty unless it is valid) and its error, or LogMessage.None. */
  case class LicenceProperties(domain: Domain, map: Map[String, String], error: LogMessage)

  /** Stores the licence text; answered once it has been checked. */
  case class DeployLicence(domain: Domain, licence: String) extends Replyable[LicenceProperties]
  case class GetLicenceProperties(domain: Domain) extends Replyable[LicenceProperties]
  /** The watcher gets the properties now and at each change, until it is unwatched. */
  case class WatchLicenceProperties(domain: Domain, watcher: ActorRef)
  case class UnwatchLicenceProperties(domain: Domain, watcher: ActorRef)
}
