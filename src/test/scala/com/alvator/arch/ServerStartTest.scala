package com.alvator.arch

import akka.actor.{Actor, Props}
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}

/** An actor of elixir.server.actors that creates its child late in its constructor, as the stand-ins do. */
class SlowStarter extends Actor {
  Thread.sleep(400)
  context.actorOf(Props.empty, "child")
  def receive: Receive = Actor.emptyBehavior
}

class ServerStartTest {
  @Test def theStartReturnsOnceTheActorsItCreatesHaveStarted(): Unit = {
    val system = TestServer.start("elixir.server.actors.slow { class = \"com.alvator.arch.SlowStarter\", name = \"slow\" }")
    try assertNotNull(waitFor(system.actorSelection("/user/slow/child").resolveOne()))
    finally system.terminate()
  }
}
