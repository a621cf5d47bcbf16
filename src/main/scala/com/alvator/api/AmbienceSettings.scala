package com.alvator.api

import scala.concurrent.duration._

import akka.actor.{Actor, ActorRef, Props}
import akka.util.Timeout

/** Settings shared by the services: how long an ask waits for its reply. */
trait AmbienceSettings {
  implicit val DefaultTimeout: Timeout = Timeout(30.seconds)
}

object AmbienceSettings {
  /** Tells a module or domain actor to stop. */
  case object Shutdown
}

/** A module of the server, started as a top-level actor named `moduleName`. */
trait AmbienceModule {
  def moduleName: String
  def actorProps: Props
}

/** Builds an actor's children and stops it, with them, on `Shutdown`. */
trait ShutdownHandler { this: Actor =>
  def buildChild(props: Props, name: String): ActorRef = context.actorOf(props, name)

  def handleShutdown(): Unit = context.stop(self)
}
