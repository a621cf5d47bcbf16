/*
 * Checks that runAs, called under admin credentials, switches to the named user's credentials,
 * groups and functions. It also checks that a session is stored under that user's token only while
 * the block runs, and that an unknown name is refused.
 */
package com.alvator.arch

import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.TestServer.admin
import com.alvator.api.IdentityAPI.SessionPath
import com.alvator.api.UserGroupAPI._
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}
import com.alvator.arch.security.Authentication
import com.alvator.ask._

class ImpersonationTest {
  TestServer.system

  @Test def runAsGivesTheUserItsGroupsAndASessionForTheBlock(): Unit = {
    val ug = TestServer.userGroups()
    waitFor(ug ? AddUser(admin, User("ivy", false, true, false, Set("ops"), "ivy@example.org"), "Secret1"))
    ug ! PutFunction(admin, Function("Report", Set("ivy")))
    val dk = new DomainKeeper(TestServer.domain)
    val (creds, session, allowed) = Authentication.withCredentials(admin) {
      Impersonation.runAs("ivy") { _ =>
        val c = Authentication.credentials
        (c, dk.getText(SessionPath / c.token.value), UserGroupUtil.getInstance().allowFunction("Report"))
      }
    }
    assertEquals(("ivy", Set("ops"), true), (creds.username, creds.groups, allowed))
    assertTrue(session.get.contains("ivy"))
    // Once the block has ended, no session is left under the same token.
    assertEquals(None, dk.getText(SessionPath / creds.token.value))
    try {
      // Only an IllegalArgumentException with this message passes, and a normal return reaches
      // fail.
      Authentication.withCredentials(admin)(Impersonation.runAs("nobody")(_ => ()))
      fail("an unknown user runs")
    } catch { case e: IllegalArgumentException => assertEquals("Unknown user: nobody", e.getMessage) }
  }
}
