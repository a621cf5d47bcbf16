/*
 * Runs against the shared test server. One test writes a function through the user-group module
 * and reads the stored record back through a DomainKeeper. The other starts a second actor system
 * and reaches the module over remoting.
 */
package com.alvator.arch

import akka.actor.{ActorRef, ActorSystem}
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.{UserGroupSettings, VivaceSettings}
import com.alvator.api.UserGroupAPI._
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}
import com.alvator.arch.usergroup.UserGroupModule
import com.alvator.ask._

class ServerTest {
  // Touching TestServer.system ensures the server is running before any test method.
  TestServer.system

  @Test def modulesStartAndAModuleWriteIsReadBackThroughDomainKeeper(): Unit = {
    val ug = TestServer.userGroups()
    assertNotNull(UserGroupSettings.findModule(UserGroupModule.moduleName))
    ug ! PutFunction(TestServer.admin, Function("Report", Set("*")))
    val dk = new DomainKeeper(TestServer.domain)
    var text: Option[String] = None
    for (_ <- 1 to 50 if text.isEmpty) { Thread.sleep(100); text = dk.getText(Path("/module/usergroupdb/function/Report")) }
    assertTrue(text.get.contains("Report"))
    assertEquals(Set("Report"), waitFor(ug ? GetFunctionNames).names)
  }

  @Test def aClientInAnotherActorSystemAsksOverRemoting(): Unit = {
    val server = TestServer.system.asInstanceOf[akka.actor.ExtendedActorSystem].provider.getDefaultAddress
    val client = ActorSystem("client", TestServer.config(""))
    try {
      // The selection is built from the server's own address, so it resolves over remoting, not in
      // the client system.
      val module = waitFor(client.actorSelection(server.toString + "/user/" + UserGroupModule.moduleName).resolveOne())
      val ug: ActorRef = waitFor(module ? ForDomain(TestServer.domain))
      // The domain actor handed back must live at the server's address, not in the client system.
      assertEquals(server, ug.path.address)
      assertNotNull(waitFor(ug ? GetUserNames).names)
    } finally client.terminate()
  }
}
