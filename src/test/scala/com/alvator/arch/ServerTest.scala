package com.alvator.arch

import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.{UserGroupSettings, VivaceSettings}
import com.alvator.api.UserGroupAPI._
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}
import com.alvator.arch.usergroup.UserGroupModule
import com.alvator.ask._

class ServerTest {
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
}
