/*
 * Drives the internal user-group domain actor through its message protocol: users, groups,
 * functions, password policy, login, anonymous access and per-user config. One shared domain actor
 * serves all tests. Tests that need a reload build a second actor over the same store with
 * restarted(). Most updates are sent with no reply, and the next ask from the same thread reaches
 * the same mailbox after them, so the ask observes their effect.
 */
package com.alvator.arch.usergroup

import javax.security.auth.login.LoginException

import akka.actor.ActorRef
import akka.util.CompactByteString
import org.joda.time.DateMidnight
import org.json4s.DefaultFormats
import org.json4s.Extraction.decompose
import org.json4s.native.JsonMethods.{compact, render}
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.TestServer.{admin, domain, user}
import com.alvator.api.UserGroupAPI._
import com.alvator.api.VivaceAPI.{CreateIfNotExists, Delete, Exists}
import com.alvator.api.VivaceSettings.{DefaultTimeout, getVivaceClient, waitFor}
import com.alvator.arch.{Credentials, LogMessage, Path, Token}
import com.alvator.arch.usergroup.UserGroupDomain._
import com.alvator.arch.usergroup.UserGroupStore.{LoginInfo, UserInfo}
import com.alvator.ask._
import com.alvator.http.server.ExceptionResponse

object UserGroupDomainTest {
  /**
   * It is lazy in the companion, so the shared actor is created once, and SignIn is opened to
   * "anon" before any test uses it.
   */
  lazy val ug: ActorRef = {
    TestServer.system
    val ug = TestServer.userGroups()
    ug ! PutFunction(admin, Function("SignIn", Set("anon")))
    ug
  }
  lazy val vivace: ActorRef = getVivaceClient(domain)
}

class UserGroupDomainTest {
  import UserGroupDomainTest._

  /**
   * waitFor blocks until the reply arrives; a failed reply is raised as an exception.
   */
  def ask[T](m: Replyable[T], to: ActorRef = ug): T = waitFor(to ? m)
  /**
   * Returns the exception the request raised, or null if it succeeded, so callers can check its
   * type or code.
   */
  def refusal(m: Replyable[_]): Exception = try { ask(m); null } catch { case e: Exception => e }
  def add(name: String, groups: Set[String] = Set(), isAdmin: Boolean = false): LogMessage =
    ask(AddUser(admin, User(name, isAdmin, true, false, groups, name + "@example.org"), "Secret1"))
  def signIn(name: String, pass: String = "Secret1"): LoginResponse = {
    ug ! AddFunctionUser(admin, "SignIn", name)
    ask(Login(name, pass))
  }
  /** A second domain actor over the same store, as after a restart, once it has loaded. */
  def restarted(): ActorRef = {
    // This round trip ensures ug has handled every earlier message, so its writes are in the store
    // before the new actor loads from it.
    ask(GetUserNames)
    val d = TestServer.system.actorOf(new UserGroupDomainFactory().forDomain(domain))
    // The first reply from d comes only after d is running, so callers get an actor that can
    // already answer.
    ask(GetUserNames, d)
    waitFor(vivace ? Exists(Path("/")))
    d
  }
  def enabled(name: String): Boolean = ask(GetUser(name)).enabled
  /**
   * Casts the refusal to ExceptionResponse; a request that succeeded (null) or failed another way
   * throws here instead.
   */
  def code(m: Replyable[_]): Int = refusal(m).asInstanceOf[ExceptionResponse].code

  @Test def signInGivesExpandedGroupsAndFlags(): Unit = {
    ug ! PutGroup(admin, Group("sales-east", Set()))
    ug ! PutGroup(admin, Group("sales-west", Set()))
    ask(AddUser(admin, User("ann", true, true, true, Set("sales-*", "ops"), ""), "Secret1"))
    // "sales-*" expands to the two sales groups created above; "ops" is kept as given. The two
    // true flags come from ann's admin and changePassword settings.
    assertEquals(LoginOk("ann", Set("sales-east", "sales-west", "ops"), true, true), signIn("ann"))
    // An unknown user gets a LoginFailed reply, not an exception.
    assertEquals(LoginFailed("nobody", "No such user"), ask(Login("nobody", "Secret1")))
  }

  @Test def signInNeedsSignInAnEnabledUserAndFewerFailuresThanThePolicyCount(): Unit = {
    add("lou")
    assertTrue(refusal(Login("lou", "Secret1")).isInstanceOf[LoginException])
    ug ! AddFunctionUser(admin, "SignIn", "lou")
    ug ! PutUser(admin, UserUpdate("lou", enabled = Some(false)))
    assertTrue(refusal(Login("lou", "Secret1")).isInstanceOf[LoginException])
    // The unknown name "ghost" in the set does not stop lou from being enabled again.
    ug ! BulkEnable(admin, true, Set("lou", "ghost"))
    // Each wrong password is counted in the reason text, 1 to 5. The sixth try fails as locked
    // even with the right password, until ResetFailedLoginCount clears the count.
    for (i <- 1 to 5) assertEquals(LoginFailed("lou", s"Incorrect password ($i)"), ask(Login("lou", "wrong")))
    assertTrue(ask(Login("lou", "Secret1")).asInstanceOf[LoginFailed].reason.contains("locked"))
    ug ! ResetFailedLoginCount(admin, "lou")
    assertTrue(ask(Login("lou", "Secret1")).isInstanceOf[LoginOk])
  }

  @Test def addUserChecksDuplicatePolicyAndNameInThatOrder(): Unit = {
    assertEquals(LogMessage.None, add("ada"))
    def msg(name: String, pass: String) = refusal(AddUser(admin, User(name, false, true, false, Set(), ""), pass)) match {
      case e: ExceptionResponse => (e.code, e.getMessage)
    }
    // "ada" already exists, so the duplicate error comes first even though "x" would also fail the
    // policy.
    assertEquals((400, "User ada already exists"), msg("ada", "x"))
    // With the weak "abc" the policy error (code 4) wins over the bad name. With "Secret1" the '/'
    // in the name is reported, and an empty name gets its own message.
    assertEquals((400, "Identity error code: 4"), msg("a/b", "abc"))
    assertEquals((400, "Disallowed Characters In User Name"), msg("a/b", "Secret1"))
    assertEquals((400, "User Name Blank"), msg("", "Secret1"))
  }

  /**
   * Builds state with add, update, delete and policy messages, then expects a freshly loaded
   * second actor to report all of it.
   */
  @Test def usersGroupsFunctionsAndPolicyAreLoadedAgainAfterARestart(): Unit = {
    add("kim", Set("crew"))
    add("gone")
    ug ! PutUser(admin, UserUpdate("kim", email = Some("kim@new.org"), groups = Some(Set("crew", "deck")),
                                   password = Some("Fresh22")))
    ug ! DeleteUser(admin, "gone")
    ug ! PutGroup(admin, Group("crew", Set("kim", "lee")))
    ug ! PutFunction(admin, Function("Report", Set("kim")))
    ug ! AddFunctionUser(admin, "SignIn", "kim")
    val strict = DefaultPasswordPolicy.copy(minLength = 10, retryAttemptLockoutCount = 2)
    ug ! PutPasswordPolicy(admin, strict)
    val d = restarted()
    try {
      val kim = User("kim", false, true, false, Set("crew", "deck"), "kim@new.org")
      assertTrue(ask(GetUsers, d).contains(kim))
      assertFalse(ask(GetUserNames, d).names.contains("gone"))
      assertEquals(Group("crew", Set("kim", "lee")), ask(GetGroup("crew"), d))
      assertEquals(Function("Report", Set("kim")), ask(GetFunction("Report"), d))
      assertEquals(strict, ask(GetPasswordPolicy, d))
      // Login uses "Fresh22" from the update, proving the changed password hash was stored and
      // reloaded.
      assertEquals(LoginOk("kim", Set("crew", "deck"), false, false), ask(Login("kim", "Fresh22"), d))
    } finally {
      TestServer.system.stop(d)
      // The policy is restored because ug and its store are shared, and the strict minLength of 10
      // would break "Secret1" in other tests.
      ug ! PutPasswordPolicy(admin, DefaultPasswordPolicy)
    }
  }

  /**
   * Writes users straight into the store, bypassing the domain, so only a restarted actor sees
   * them.
   */
  @Test def disableUsersByAccessDisablesThoseLastSeenBeforeTheCutoff(): Unit = {
    implicit val formats = DefaultFormats
    // The cutoff is local midnight 30 days ago, the same span as the 30 passed to
    // DisableUsersByAccess.
    val cutoff = new DateMidnight().minusDays(30).getMillis
    def store(u: UserInfo) = vivace ! CreateIfNotExists(UserPath / u.name, Some(CompactByteString(compact(render(decompose(u))))))
    store(UserInfo("edge", "", false, true, loginInfo = Some(LoginInfo(cutoff, 0))))
    store(UserInfo("stale", "", false, true, loginInfo = Some(LoginInfo(cutoff - 1, 0))))
    store(UserInfo("never", "", false, true, changed = cutoff - 1))
    val d = restarted()
    try {
      assertEquals(LogMessage.Info("2 users disabled"), ask(DisableUsersByAccess(admin, 30), d))
      // "edge", last seen exactly at the cutoff, stays enabled. "stale", one millisecond earlier,
      // and "never", with no login info and a change time before the cutoff, make up the 2
      // disabled users.
      assertEquals(Set("edge"), Set("edge", "stale", "never").filter(n => ask(GetUser(n), d).enabled))
    } finally TestServer.system.stop(d)
  }

  @Test def groupsAndGroupAccessLeaveAdminsAlone(): Unit = {
    add("gail"); add("gus", isAdmin = true)
    ug ! PutGroup(admin, Group("night", Set("gail", "gus")))
    ug ! PutGroup(admin, Group("day", Set()))
    assertTrue(ask(GetGroupNames).names("day") && ask(GetGroups).contains(Group("day", Set())))
    ug ! SetGroupAccess(admin, "night", false)
    // Turning off access for group "night" disables the non-admin gail but leaves the admin gus
    // enabled.
    assertEquals((false, true), (enabled("gail"), enabled("gus")))
    // An explicit BulkEnable does disable the admin.
    ug ! BulkEnable(admin, false, Set("gus"))
    assertFalse(enabled("gus"))
    ug ! DeleteGroup(admin, "night")
    assertEquals(404, code(GetGroup("night")))
    // Deleting the group also removes it from its members' group sets, and the group lookup then
    // answers 404.
    assertEquals(Set(), ask(GetUser("gail")).groups)
  }

  @Test def functionRightsAndAnonymousAccess(): Unit = {
    add("fay")
    val fay = user("fay")
    val anon = Credentials(Token(domain, "anon-token"), "anonymous", Set(), isAdmin = false, isAnon = true)
    ug ! PutFunction(admin, Function("Export", Set("nobody")))
    ug ! PutFunction(admin, Function("View", Set("*")))
    ug ! PutFunction(admin, Function("Tmp", Set("*")))
    ug ! DeleteFunction(admin, "Tmp")
    ug ! AddFunctionUser(admin, "Export", "fay")
    // "Export" lists only "nobody", so fay is allowed only because AddFunctionUser added her.
    assertEquals(FunctionAccessAllowed("Export", "fay"), ask(IsFunctionAllowed(fay, "Export")))
    // Expected: fay may use "View" through "*" but not the deleted "Tmp". Anonymous credentials
    // are refused "View" despite "*", but may use "SignIn", which lists "anon".
    assertEquals((true, false, false, true), (ask(IsFunctionAllowed(fay, "View")).allowed, ask(IsFunctionAllowed(fay, "Tmp")).allowed,
      ask(IsFunctionAllowed(anon, "View")).allowed, ask(IsFunctionAllowed(anon, "SignIn")).allowed))
    assertTrue(ask(GetFunctions).contains(Function("Export", Set("nobody", "fay"))) && ask(GetUserGroupInfo).users("fay"))
    assertTrue(ask(GetConstrainedFunctions).contains(ConstrainedFunction(Function("View", Set("*")), Some(0))))

    // A def, so every use sends a new request and sees the store as it is after the latest change
    // to SessionAnonPath.
    def anonymous = waitFor(akka.pattern.ask(ug, IsAnonymousAllowed))
    vivace ! Delete(SessionAnonPath)
    // Anonymous access follows whether the SessionAnonPath node exists: denied after deleting it,
    // allowed after creating it.
    assertEquals(AnonymousAccessDenied, anonymous)
    vivace ! CreateIfNotExists(SessionAnonPath, None)
    assertEquals(AnonymousAccessAllowed, anonymous)
  }

  @Test def passwordsAndEMail(): Unit = {
    add("pat")
    val pat = user("pat")
    def change(c: Credentials, old: String, pass: String) = ask(ChangeUserPassword(c, "pat", old, pass))
    // The expected replies: "short" fails with policy error 4; going back to the earlier "Secret1"
    // fails with error 3; a wrong old password is refused.
    assertEquals(LogMessage.Error("Password policy error: 4"), change(pat, "Secret1", "short"))
    assertTrue(change(pat, "wrong", "Better22").isInstanceOf[LogMessage.Error])
    assertEquals(LogMessage.None, change(pat, "Secret1", "Better22"))
    assertEquals(LogMessage.Error("Password policy error: 3"), change(pat, "Better22", "Secret1"))
    // An admin changes the password without giving the old one, and "x" is accepted.
    assertEquals(LogMessage.None, change(admin, "", "x"))
    assertTrue(signIn("pat", "x").isInstanceOf[LoginOk])

    // Another user's credentials may not change pat's email, even with pat's current password.
    assertTrue(ask(ChangeUserEMail(user("eve"), "pat", "x", "p@new.org")).isInstanceOf[LogMessage.Error])
    assertEquals(LogMessage.None, ask(ChangeUserEMail(pat, "pat", "x", "p@new.org")))

    // A reset answers with the user's current email and a new password that works for login at
    // once.
    val reset = ask(ResetUserPassword(admin, "pat")).asInstanceOf[ResetUserPasswordOk]
    assertEquals("p@new.org", reset.email)
    assertTrue(ask(Login("pat", reset.password)).isInstanceOf[LoginOk])
    assertTrue(ask(ResetUserPassword(admin, "ghost")).isInstanceOf[ResetUserPasswordFailed])
  }

  @Test def nonAdminRequestsAreRefusedWith403(): Unit = {
    add("nia")
    val nia = user("nia")
    // Each refused request is one that is asked for a reply, so its refusal arrives as status 403.
    assertEquals((403, 403, 403), (code(AddUser(nia, User("nia2", false, true, false, Set(), ""), "Secret1")),
      code(DisableUsersByAccess(nia, 0)), code(ResetUserPassword(nia, "nia"))))
    ug ! PutUser(nia, UserUpdate("nia", admin = Some(true)))
    ug ! PutFunction(nia, Function("SignIn", Set("*")))
    // PutUser and PutFunction from nia get no reply. The reads show neither the admin flag nor the
    // SignIn function changed.
    assertEquals(User("nia", false, true, false, Set(), "nia@example.org"), ask(GetUser("nia")))
    assertFalse(ask(IsFunctionAllowed(nia, "SignIn")).allowed)
  }

  /**
   * Per-user config reads fall back to the defaults stored under user-config-defaults. A user's
   * own value overrides the default until it is deleted. A setting stored for anonymous session
   * "sess42" is carried over to cal by PromoteAnonymousUserConfig.
   */
  @Test def userConfigFallsBackToDefaultsAndTakesOverAnonymousSettings(): Unit = {
    val cal = user("cal")
    val theme = Path("ui/theme")
    def get(path: Path) = ask(GetUserConfig(cal, path)).data.map(_.utf8String)
    vivace ! CreateIfNotExists(Path("/module/usergroupdb/user-config-defaults/ui/theme"), Some(CompactByteString("dark")))
    assertEquals((Some("dark"), None), (get(theme), get(Path("ui/none"))))
    ug ! SetUserConfig(cal, theme, CompactByteString("light"))
    assertEquals(Some("light"), get(theme))
    ug ! DeleteUserConfig(cal, theme)
    assertEquals(Some("dark"), get(theme))
    val anon = Credentials(Token(domain, "s"), "sess42", Set(), isAdmin = false, isAnon = true)
    ug ! SetUserConfig(anon, Path("ui/lang"), CompactByteString("fr"))
    ug ! PromoteAnonymousUserConfig(cal, "sess42")
    assertEquals(Some("fr"), get(Path("ui/lang")))
  }
}
