/*
 * Starts an LDAP directory stub and a test server with the LDAP user-group factory and no
 * configured modules. The LDAP connection config, the search settings and two function records are
 * written to the store first. Only then is the module actor created, so it finds them when it
 * starts. Users, groups and admin status come from the directory; functions and per-user settings
 * stay in the internal store; write requests are refused and logged.
 */
package com.alvator.arch.usergroup.ldap

import java.io.File
import java.nio.file.Files

import scala.collection.JavaConverters._
import scala.util.Try

import akka.actor.ActorRef
import akka.util.CompactByteString
import ch.qos.logback.classic.{Logger => LogbackLogger}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.json4s.DefaultFormats
import org.json4s.native.Serialization
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory

import com.alvator.TestServer
import com.alvator.TestServer.{admin, user}
import com.alvator.api.UserGroupAPI._
import com.alvator.api.VivaceAPI.{CreateIfNotExists, Exists}
import com.alvator.api.VivaceSettings
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}
import com.alvator.arch.{Crypt, Path}
import com.alvator.arch.usergroup.{UserGroupDomain, UserGroupModule}
import com.alvator.arch.usergroup.ldap.LDAPUserGroupDomain.ModuleConfig
import com.alvator.ask._
import com.alvator.http.server.ExceptionResponse
import com.alvator.stubs.LdapDirectory

object LDAPUserGroupDomainTest {
  val BindDn = "uid=admin,ou=system"

  /** The LDAP domain, its config and function rights written to the store before the module starts. */
  lazy val ug: ActorRef = {
    val directory = LdapDirectory.start(BindDn, "admin-pw")
    val system = TestServer.start(
      """elixir.usergroup.factory = "com.alvator.arch.usergroup.ldap.LDAPUserGroupDomainFactory"
        |elixir.server.modules = []""".stripMargin)
    implicit val formats = DefaultFormats
    def put(path: Path, obj: AnyRef): Unit =
      // Each record is written as JSON with json4s DefaultFormats.
      vivace ! CreateIfNotExists(path, Some(CompactByteString(Serialization.write(obj))))
    // The bind password is stored encrypted, not as plain text.
    put(ModuleConfig, LDAPConfig(host = "127.0.0.1", port = directory.getListenPort, user = Some(BindDn),
      passwordEncrypted = Some(Crypt.encrypt("admin-pw"))))
    put(ModuleConfig / "users", LDAPConfig.sampleUsers())
    put(ModuleConfig / "groups", LDAPConfig.sampleGroups())
    put(ModuleConfig / "adminGroups", LDAPConfig.sampleAdminGroups())
    // SignIn names alice and "smith, j" but not bob; the SignIn tests depend on this.
    put(UserGroupDomain.FunctionPath / "SignIn", Function("SignIn", Set("alice", "smith, j")))
    put(UserGroupDomain.FunctionPath / "Reports", Function("Reports", Set("*")))
    // Created after the store writes above, not by server config, which was set to no modules.
    system.actorOf(UserGroupModule.actorProps, UserGroupModule.moduleName)
    TestServer.userGroups()
  }

  def vivace: ActorRef = VivaceSettings.getVivaceClient(TestServer.domain)
}

class LDAPUserGroupDomainTest {
  import LDAPUserGroupDomainTest._

  /**
   * "smith, j" has a comma, which must be escaped inside a DN.
   */
  val everyone = Set("alice", "bob", "smith, j")

  @Test def usersAndGroupsComeFromTheDirectoryAndAdminFromTheAdminGroups(): Unit = {
    assertEquals(everyone, waitFor(ug ? GetUserNames).names)
    assertEquals(Set("Atlas", "developers"), waitFor(ug ? GetGroupNames).names)
    assertEquals(Group("developers", everyone), waitFor(ug ? GetGroup("developers")))
    assertEquals(User("bob", admin = false, enabled = true, changePassword = false, Set("developers"), ""),
      waitFor(ug ? GetUser("bob")))
    // Only alice is an admin, through the configured admin groups.
    assertEquals(Set("alice"), waitFor(ug ? GetUsers).filter(_.admin).map(_.name))
    assertEquals(Set(Group("Atlas", Set("alice")), Group("developers", everyone)), waitFor(ug ? GetGroups))
    assertEquals(UserGroupInfo(everyone, Set("Atlas", "developers"), Set("SignIn", "Reports")),
      waitFor(ug ? GetUserGroupInfo))
  }

  @Test def aUserTheDirectoryDoesNotHoldIsAnsweredWithA404(): Unit =
    assertEquals(404, Try(waitFor(ug ? GetUser("nobody"))).failed.get.asInstanceOf[ExceptionResponse].code)

  @Test def signInBindsAsTheUser(): Unit = {
    assertEquals(LoginOk("alice", Set("Atlas", "developers"), isAdmin = true, changePassword = false),
      waitFor(ug ? Login("alice", "alice-pw")))
    assertEquals(LoginOk("smith, j", Set("developers"), isAdmin = false, changePassword = false),
      waitFor(ug ? Login("smith, j", "smith-pw")))
    // Both a wrong and an empty password must fail. An LDAP simple bind with an empty password can
    // succeed as an unauthenticated bind.
    for ((name, password) <- Seq("alice" -> "bob-pw", "alice" -> ""))
      assertEquals(LoginFailed(name, "LDAP login failed"), waitFor(ug ? Login(name, password)))
  }

  @Test def signInClosesTheConnectionItBindsWith(): Unit = {
    // Counts this process's open socket descriptors through /proc/self/fd, which only Linux
    // provides. A link that cannot be read counts as not a socket.
    def sockets = new File("/proc/self/fd").listFiles.count(f => Try(Files.readSymbolicLink(f.toPath).toString).getOrElse("").startsWith("socket:"))
    // A first login beforehand keeps any connection opened once, such as the domain's own bind,
    // out of the count.
    waitFor(ug ? Login("alice", "alice-pw"))
    val before = sockets
    for (_ <- 1 to 10) waitFor(ug ? Login("alice", "alice-pw"))
    // Allows up to 40 × 50 ms = 2 s for the connections to close. If each of the ten logins left
    // its bind open, the count would stay at least 10 higher.
    for (_ <- 1 to 40 if sockets >= before + 10) Thread.sleep(50)
    assertTrue(s"$before sockets before, $sockets after", sockets < before + 10)
  }

  @Test def signInNeedsTheSignInFunctionOfTheInternalStore(): Unit =
    // bob's directory bind succeeds, but the internal SignIn function does not list him.
    assertEquals(LoginFailed("bob", "LDAP login ok, but SignIn disallowed"), waitFor(ug ? Login("bob", "bob-pw")))

  @Test def functionRightsAreRefusedForUsersTheDirectoryDoesNotKnow(): Unit = {
    assertTrue(waitFor(ug ? IsFunctionAllowed(user("bob"), "Reports")).allowed)
    assertFalse(waitFor(ug ? IsFunctionAllowed(user("bob"), "SignIn")).allowed)
    // mallory is not in the directory, so even the "*" function "Reports" is denied.
    assertEquals(FunctionAccessDenied("Reports", "mallory"), waitFor(ug ? IsFunctionAllowed(user("mallory"), "Reports")))
  }

  @Test def writesAreRefusedAndLogged(): Unit = {
    val appender = new ListAppender[ILoggingEvent]
    appender.start()
    // The appender is attached before the writes, so it records only the three refusals that
    // follow.
    LoggerFactory.getLogger(classOf[LDAPUserGroupDomain]).asInstanceOf[LogbackLogger].addAppender(appender)
    ug ! PutGroup(admin, Group("intruders", Set("bob")))
    ug ! AddUser(admin, User("carol", admin = true, enabled = true, changePassword = false, Set(), ""), "carol-pw1")
    ug ! PutUser(admin, UserUpdate("bob", admin = Some(true)))
    // The reads below show that no refused write reached the directory view or the store.
    assertEquals(Set("Atlas", "developers"), waitFor(ug ? GetGroupNames).names)
    assertFalse(waitFor(ug ? GetUser("bob")).admin)
    assertFalse(waitFor(vivace ? Exists(UserGroupDomain.GroupPath / "intruders")).exists)
    assertFalse(waitFor(vivace ? Exists(UserGroupDomain.UserPath / "carol")).exists)
    // Exactly these three messages, in the order the writes were sent.
    assertEquals(Seq("PutGroup", "AddUser", "PutUser").map("LDAPUserGroupDomain does not support " + _),
      appender.list.asScala.map(_.getFormattedMessage))
  }

  @Test def perUserSettingsAreHandedToTheInternalStore(): Unit = {
    val alice = user("alice")
    val theme = Path("prefs/theme")
    ug ! SetUserConfig(alice, theme, CompactByteString("dark"))
    assertEquals(Some("dark"), waitFor(ug ? GetUserConfig(alice, theme)).data.map(_.utf8String))
    // The setting is stored under the user's path in the internal usergroupdb store, not in the
    // directory.
    assertTrue(waitFor(vivace ? Exists(Path("/module/usergroupdb/user/alice/prefs/theme"))).exists)
    ug ! DeleteUserConfig(alice, theme)
    assertEquals(None, waitFor(ug ? GetUserConfig(alice, theme)).data)
  }
}
