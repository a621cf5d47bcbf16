/*
 * Checks that JobConstraints.defaults() with no domain returns the constraints served by the
 * remote server registered as RemoteConnectionInfo. When that server stops after registering, the
 * method returns the HardCodedJobConstraints object itself.
 */
package com.alvator.v2.job

import org.junit.Test
import org.junit.Assert._

import com.alvator.arch.{Elixir, RemoteConnectionInfo}
import com.alvator.stubs.RemoteServer

class RemoteJobConstraintsTest {
  @Test def constraintsFromTheServer(): Unit = {
    val server = RemoteServer.start()
    server.jobConstraints = Some(BasicJobConstraints("/queue/fast", 5, 30, 1))
    Elixir.register(classOf[RemoteConnectionInfo], server.connInfo)
    assertEquals(BasicJobConstraints("/queue/fast", 5, 30, 1), JobConstraints.defaults())
  }

  @Test def hardCodedWhenTheServerIsDown(): Unit = {
    val server = RemoteServer.start()
    Elixir.register(classOf[RemoteConnectionInfo], server.connInfo)
    server.stop()
    assertSame(HardCodedJobConstraints, JobConstraints.defaults())
  }
}
