package com.alvator.api

import java.util.concurrent.TimeUnit

import scala.concurrent.{Await, Future}
import scala.xml.{Elem, XML}

import akka.actor.{ActorRef, ActorSystem}
import akka.util.Timeout

import com.alvator.api.VivaceAPI.NodeData
import com.alvator.arch.{Domain, Elixir}

/**
 * Finds the Vivace store and job queue manager of a domain. Each is an actor named after the
 * domain below the actor path that the config names (elixir.vivace.client and
 * elixir.vivace.queue-manager), so "/user/vivace" gives "/user/vivace/<domain>". A domain without
 * one is unknown: the lookup throws ActorNotFound.
 */
object VivaceSettings {
  implicit val DefaultTimeout: Timeout = Timeout(30, TimeUnit.SECONDS)

  /** Blocks for the result, at most DefaultTimeout. */
  def waitFor[T](f: Future[T]): T = Await.result(f, DefaultTimeout.duration)

  private def find(key: String, domain: Domain): ActorRef = {
    val system = Elixir.get(classOf[ActorSystem])
    val root = system.settings.config.getString(key)
    waitFor(system.actorSelection(root + "/" + domain.name).resolveOne())
  }

  def getVivaceClient(domain: Domain): ActorRef = find("elixir.vivace.client", domain)

  def getVivaceQueueManager(domain: Domain): ActorRef = find("elixir.vivace.queue-manager", domain)

  def toXml(nd: NodeData): Elem = XML.loadString(nd.data.utf8String)
}
