package com.alvator.identity

import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag

import scala.concurrent.Future
import scala.util.Try

import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.IdentityAPI._
import com.alvator.api.{IdentitySettings, VivaceAPI}
import com.alvator.api.UserGroupAPI.{AddUser, Function, PutFunction, User}
import com.alvator.api.VivaceSettings.{DefaultTimeout, getVivaceClient, waitFor}
import com.alvator.arch.{Credentials, DomainKeeper}
import com.alvator.arch.security.CredentialsUtil
import com.alvator.ask._
import com.alvator.http.server.ExceptionResponse

object IdentityModuleTest {
  val domain = TestServer.domain
  lazy val identity = {
    TestServer.system
    val ug = TestServer.userGroups()
    waitFor(ug ? AddUser(TestServer.admin, User("alice", false, true, false, Set("staff"), "a@x.org"), "Secret#123x"))
    waitFor(ug ? AddUser(TestServer.admin, User("bob", false, false, false, Set(), "b@x.org"), "Secret#123x"))
    ug ! PutFunction(TestServer.admin, Function("SignIn", Set("*")))
    val id = IdentitySettings.getIdentityRoot
    // until the SignIn function has reached the user/group domain
    var tries = 0
    while (tries < 50 && Try(waitFor(id ? Login(domain, "alice", "Secret#123x"))).isFailure) { Thread.sleep(100); tries += 1 }
    id
  }
  def vivace = getVivaceClient(domain)

  def session(c: Credentials): Option[Credentials] = waitFor(CredentialsUtil.getCredentials(vivace, c.token)).right.toOption

  /** The code of the ExceptionResponse that the reply failed with. */
  def refusal(f: Future[_]): Int = Try(waitFor(f)).failed.get.asInstanceOf[ExceptionResponse].code

  def login(user: String, pw: String): Future[Credentials] = identity ? Login(domain, user, pw)
}

class IdentityModuleTest {
  import IdentityModuleTest._

  @Test def loginGivesCredentialsKeptAsSession(): Unit = {
    val creds = waitFor(login("alice", "Secret#123x"))
    assertEquals(("alice", Set("staff"), false, false), (creds.username, creds.groups, creds.isAdmin, creds.isAnon))
    assertEquals(Some(creds), session(creds))
  }

  @Test def loginRefusedForWrongPasswordUnknownUserAndMissingPassword(): Unit = {
    assertEquals(401, refusal(login("alice", "wrong")))
    assertEquals(401, refusal(login("nobody", "Secret#123x")))
    assertEquals(401, refusal(login("alice", null)))
  }

  @Test def jaasFlagIsReadExactlyAndFallsBackToRequired(): Unit = {
    val jaas = new ElxJaasConfiguration
    assertEquals(LoginModuleControlFlag.SUFFICIENT, jaas.getFlag("sufficient"))
    assertEquals(LoginModuleControlFlag.REQUIRED, jaas.getFlag("Optional"))
  }

  @Test def logoutRemovesSession(): Unit = {
    val creds = waitFor(login("alice", "Secret#123x"))
    identity ! Logout(creds.token)
    for (_ <- 1 to 50 if session(creds).nonEmpty) Thread.sleep(100)
    assertEquals(None, session(creds))
  }

  @Test def impersonateGivesUsersSessionButRefusesDisabledUser(): Unit = {
    val creds = waitFor(identity ? Impersonate(domain, "admin", "alice"))
    assertEquals(("alice", Set("staff")), (creds.username, creds.groups))
    assertEquals(Some(creds), session(creds))
    assertEquals(400, refusal(identity ? Impersonate(domain, "admin", "bob")))
  }

  @Test def adminCredentialsAreAnAdminSession(): Unit = {
    val creds = waitFor(identity ? GetAdminCredentials(domain, "scheduler"))
    assertTrue(creds.isAdmin)
    assertEquals(Some(creds), session(creds))
  }

  @Test def cleanSessionsRemovesOldCleanableAndOldAnonymousSessions(): Unit = {
    val admin = waitFor(identity ? GetAdminCredentials(domain, "cleaner"))
    Thread.sleep(3100)
    waitFor(identity ? CleanSessions(admin, 3))  // only the sessions below are old now
    val old = waitFor(login("alice", "Secret#123x"))
    vivace ! VivaceAPI.CreateIfNotExists(SessionPath / "kept", Some(DomainKeeper.xml2bs(<session user="x" clean="false"/>)))
    vivace ! VivaceAPI.CreateIfNotExists(AnonymousSessionPath / "visitor", None)
    Thread.sleep(3100)
    val recent = waitFor(login("alice", "Secret#123x"))
    assertEquals(CleanedCount(2), waitFor(identity ? CleanSessions(admin, 3)))
    val dk = new DomainKeeper(domain)
    for (_ <- 1 to 50 if session(old).nonEmpty) Thread.sleep(100)
    assertEquals((None, true, true, false), (session(old), session(recent).nonEmpty,
      dk.exists(SessionPath / "kept"), dk.exists(AnonymousSessionPath / "visitor")))
  }
}
