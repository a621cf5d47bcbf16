package com.alvator

import akka.actor.{ActorRef, ActorSystem}
import com.typesafe.config.{Config, ConfigFactory}

import com.alvator.api.UserGroupAPI.GetUserNames
import com.alvator.api.UserGroupSettings
import com.alvator.api.VivaceAPI.Exists
import com.alvator.api.VivaceSettings.{DefaultTimeout, getVivaceClient, waitFor}
import com.alvator.arch.{Credentials, Domain, Path, Server, Token}
import com.alvator.ask._

/** One server per test JVM (Surefire forks a JVM per test class), started with the stand-ins. */
object TestServer {
  val domain = Domain("default")

  def config(extra: String): Config =
    ConfigFactory.parseString(extra + "\nakka.remote.netty.tcp.port = 0").withFallback(ConfigFactory.load())

  def start(extra: String = ""): ActorSystem = Server.start(config(extra))

  lazy val system: ActorSystem = start()

  val admin = Credentials(Token(domain, "admin-token"), "admin", Set(), isAdmin = true, isAnon = false)
  def user(name: String) = Credentials(Token(domain, name + "-token"), name, Set(), isAdmin = false, isAnon = false)

  /** The domain's user/group actor once it has taken the store's first answers (they come after its start). */
  def userGroups(d: Domain = domain): ActorRef = {
    val ug = UserGroupSettings.getUserGroupClient(d)
    waitFor(ug ? GetUserNames)
    waitFor(getVivaceClient(d) ? Exists(Path("/")))
    ug
  }
}
