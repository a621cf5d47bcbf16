/*
 * Turns a config section naming an actor class into Props and a name, optionally as a round-robin
 * pool and deployed remotely, then creates the actor on a given system. Missing keys and
 * unloadable classes are logged and yield None rather than throwing.
 */
package com.alvator.arch.util

import akka.actor.{ActorRef, ActorSystem, AddressFromURIString, Deploy, Props}
import akka.remote.RemoteScope
import akka.routing.RoundRobinPool
import com.alvator.arch.LoggingHelper2
import com.typesafe.config.Config

object ActorUtil extends LoggingHelper2 {

  case class ActorConfig(props:Props, name:String)

  def createActorConfig(key:String, cfg: Config): Option[ActorConfig] = {
    try {
      val cls = cfg.getString("class")
      val name = cfg.getString("name")
      val count = if (cfg.hasPath("count")) cfg.getInt("count") else 1
      val address = if (cfg.hasPath("address")) {
        cfg.getString("address") match {
          // An address string that does not parse as an actor address leaves the actor on the
          // local machine instead of failing.
          case AddressFromURIString(address) => Some(address)
          case _ => None
        }
      } else None

      val addrString = address.map(_.toString).getOrElse("local machine")
      log.info(s"Creating actor from $key: $name ($cls) with $count instance(s) on: $addrString")
      var props = Props(Class.forName(cls))
      // With count 3 the props become a pool router of three routees; count 1 or below keeps a
      // single actor.
      if (count > 1) props = props.withRouter(RoundRobinPool(count))
      // deploy remotely when an address is configured
      address.foreach { addr => props = props.withDeploy(Deploy(scope = RemoteScope(addr))) }
      Some(ActorConfig(props, name))
    }
    catch {
      case e: Exception =>
        log.error(s"Cannot load props from config $key: $e")
        None
    }
  }
  def createActor(system:ActorSystem, key:String, cfg: Config): Option[ActorRef] = {
    createActorConfig(key, cfg) map { acfg =>
      system.actorOf(acfg.props, acfg.name)
    }
  }
}
