package com.alvator.arch.util

import scala.concurrent.duration.DurationInt

import akka.actor.{Actor, ActorIdentity, ActorPath, ActorSystem, Identify, Props, ReceiveTimeout}
import com.alvator.arch.{Elixir, LoggingHelper2}

object ListActors {

  object Start

  def run(): Unit = {
		val system = Elixir.get(classOf[ActorSystem])
		implicit val ec = system.dispatcher
		val lister = system.actorOf(Props[ListActors])
		lister ! Start
	}
}

class ListActors extends Actor with LoggingHelper2 {

	import ListActors._

	override def receive = {
		case Start =>
			// The walk starts at the user guardian, so only user-created actors are listed; it has
			// ended, and the lister stops, when no reply has come for a second.
			context.setReceiveTimeout(1.second)
			self ! ActorPath.fromString(s"akka://${context.system.name}/user")
		case a: ActorPath =>
			// The wildcard asks every child to identify itself. Each reply repeats this one level
			// deeper.
			context.actorSelection(a / "*") ! Identify(())
		case ActorIdentity(_, Some(ref)) =>
		  log.info(ref.toString())
		  // descend into the children of the identified actor
		  self ! ref.path
		case ReceiveTimeout => context.stop(self)
	}

}
