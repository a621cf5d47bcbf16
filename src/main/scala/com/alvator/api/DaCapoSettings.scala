package com.alvator.api

import scala.concurrent.{Await, Future}

import akka.actor.{ActorRef, ActorSystem}
import akka.util.Timeout

import com.alvator.arch.{Domain, Elixir}

/**
 * Finds the DaCapo repository of a domain: an actor named after the domain below the actor path
 * that the config names (elixir.dacapo.client), so "/user/dacapo" gives "/user/dacapo/<domain>".
 * A domain without one is unknown: the lookup throws ActorNotFound.
 */
object DaCapoSettings {
  implicit val DefaultTimeout: Timeout = VivaceSettings.DefaultTimeout

  /** Blocks for the result, at most DefaultTimeout. */
  def waitFor[T](f: Future[T]): T = Await.result(f, DefaultTimeout.duration)

  def getDaCapoClient(domain: Domain): ActorRef = {
    val system = Elixir.get(classOf[ActorSystem])
    val root = system.settings.config.getString("elixir.dacapo.client")
    waitFor(system.actorSelection(root + "/" + domain.name).resolveOne())
  }
}
