/*
 * An actor that serves login, logout, impersonation, admin-credential and session-cleanup requests
 * for one domain, acting only on messages whose domain matches its own. Passwords are checked
 * through JAAS under a realm name that it watches in Vivace and replaces whenever node data
 * arrives. Successful logins and impersonations yield a Subject, register a token for it through
 * CredentialsUtil, and record an audit entry under the new credentials before returning them.
 * Logout looks the token up, audits, then removes it, while failed requests surface as
 * ExceptionResponse with an HTTP status.
 */
package com.alvator.identity

import java.security.Principal
import java.util
import javax.security.auth.Subject
import javax.security.auth.callback.{Callback, CallbackHandler, NameCallback, PasswordCallback, UnsupportedCallbackException}
import javax.security.auth.login.{LoginContext, LoginException}

import akka.actor.ActorRef
import com.alvator.api.{AmbienceSettings, AuditAPI, IdentityAPI, ShutdownHandler, UserGroupSettings, VivaceAPI, VivaceSettings}
import com.alvator.api.UserGroupAPI.{GetUser, User}
import com.alvator.api.VivaceAPI.GetDataResponse
import com.alvator.arch.{Audit, Credentials, Domain, LogMessage, LoggingHelper2, NamedLogger}
import com.alvator.arch.LogMessage.ErrorCode
import com.alvator.arch.security.CredentialsUtil.tokenSubstring
import com.alvator.arch.security.{AdminPrincipal, Authentication, ChangePasswordPrincipal, CredentialsUtil, DomainPrincipal, GroupPrincipal, UserPrincipal}
import com.alvator.ask._
import com.alvator.http.server.ExceptionResponse
import com.alvator.identity.action.CleanSessions

class IdentityDomain(domain: Domain) extends ReplyingActor with ShutdownHandler with LoggingHelper2 {
  val ActivityLog: NamedLogger = new NamedLogger ("log.Activity")

  import IdentityAPI.{DefaultRealm, RealmPath}
  import VivaceSettings.DefaultTimeout

  implicit val exeCxt = context.dispatcher
  val vivace          = VivaceSettings.getVivaceClient(domain)
  /**
   * Holds DefaultRealm until the first NodeData arrives; each login attempt reads the current
   * value.
   */
  var realm           = DefaultRealm

  // watch the configured realm; updates arrive as NodeData
  vivace ! VivaceAPI.WatchContents(RealmPath, self)

  /**
   * The guards keep another domain's requests from matching here; CleanSessions is matched on the
   * domain of the caller's own token rather than a domain field.
   */
  def receiveReplyable[T]: PartialFunction[Replyable[T], T] = {
    case m: IdentityAPI.Login            if m.domain == domain => doLogin(m)
    case m: IdentityAPI.GetAdminCredentials if m.domain == domain => getAdminCredentials(m)
    case m: IdentityAPI.Impersonate      if m.domain == domain => impersonate(m)
    case m: IdentityAPI.CleanSessions    if m.credentials.token.domain == domain => cleanSessions(m)
  }

  def receiveOther: PartialFunction[Any, Unit] = {
    case m: IdentityAPI.Logout if m.token.domain == domain =>
      doLogout(m)

    case VivaceAPI.NodeData(RealmPath, data) =>
      // A node holding no bytes falls back to DefaultRealm instead of leaving an empty realm name
      // for LoginContext.
      realm = Some(data.utf8String) filter (_.nonEmpty) getOrElse DefaultRealm

    case AmbienceSettings.Shutdown => handleShutdown()
  }

  private def doLogin(msg: IdentityAPI.Login): Credentials = {
    doLogin(msg.username, msg.password) match {
      case Left (err) =>
        ActivityLog.warn(s"Login failed for ${msg.username}@${domain.name} : ${err.msg}")
        // The username and error text are logged at warn before the 401 is thrown, so failed
        // attempts stay in the activity log.
        throw new ExceptionResponse(401, Option(err.msg))  // 401 => Unauthorized

      case Right (subject) =>
        val creds = CredentialsUtil.registerToken(vivace, subject)
        ActivityLog.info(s"Login succeeded for ${msg.username} ${tokenSubstring(creds.token)}")

        // The audit runs inside withCredentials so Audit.record acts under the freshly issued
        // token.
        Authentication.withCredentials(creds) {
          val component = AuditAPI.Component("Arch-Identity", "IdentityDomain")
          val action    = AuditAPI.Success(msg.username, "login", creds.token.value)

          Audit.record(AuditAPI.AuditMessage(domain.name, msg.username, component, action))
        }

        creds
    }
  }

  def doLogout(msg: IdentityAPI.Logout): Unit =

    // Lookup failures are only logged and nothing is thrown to the sender; the token is removed
    // only after the logout has been audited.
    CredentialsUtil.getCredentials(vivace, msg.token) map {

      case Right(creds) =>
        Authentication.withCredentials(creds) {
          val component = AuditAPI.Component("Arch-Identity", "IdentityDomain")
          val action    = AuditAPI.Success(creds.username, "logout", creds.token.value)

          Audit.record(AuditAPI.AuditMessage(domain.name, creds.username, component, action))
        }

        CredentialsUtil.removeToken(vivace, msg.token)

      case Left(err) => err.log(log)
    }

  def getAdminCredentials(msg: IdentityAPI.GetAdminCredentials): Credentials =
    CredentialsUtil.getAdminCredentials(vivace, msg.requester, domain)

  /**
   * No password is checked here: the subject's principals come straight from the user record,
   * adding admin, change-password and one GroupPrincipal per group as flagged. Any exception,
   * including the 400 below, is logged at error and rethrown.
   */
  def impersonate(msg: IdentityAPI.Impersonate): Credentials = try {
    log.debug(s"impersonate $msg")

    val ug = UserGroupSettings.getUserGroupClient (domain)

    val user = VivaceSettings.waitFor[User] (ug ? GetUser(msg.username))

    if (!user.enabled) {
      val msgText = s"User ${msg.username}@${domain.name} account disabled"
      log.warn(msgText)
      throw new ExceptionResponse(400, Option(msgText))  // 400 => Bad Request
    }

    val principals = new util.HashSet[Principal]
    principals.add(UserPrincipal(user.name))
    principals.add(DomainPrincipal(domain.name))

    if (user.admin ) principals.add(AdminPrincipal())
    if (user.changePassword) principals.add(ChangePasswordPrincipal())
    user.groups foreach (g => principals.add( GroupPrincipal(g) ))

    val empty   = new util.HashSet[Object]
    // The first argument leaves the subject writable; the same empty set serves as both public and
    // private credentials.
    val subject = new Subject(false, principals, empty, empty)

    CredentialsUtil.addToken(subject)
    val creds = CredentialsUtil.registerToken(vivace, subject)
    ActivityLog.info(s"Impersonation login by ${msg.requester} succeeded for ${msg.username} ${tokenSubstring(creds.token)}")

    Authentication.withCredentials(creds) {
      val component = AuditAPI.Component("Arch-Identity", "IdentityDomain")
      val action = AuditAPI.Success(msg.username, "impersonate", creds.token.value)

      Audit.record(AuditAPI.AuditMessage(domain.name, creds.username, component, action))
    }
    log.debug(s"impersonate returning $creds")

    creds
  } catch {
    case e: Exception =>
      log.error(s"Unhandled exception in impersonate: $e", e)
      throw e
  }

  /**
   * Supplies the stored name and password to JAAS login modules; any other callback type aborts
   * the attempt with UnsupportedCallbackException.
   */
  case class LoginCallbackHandler(username: String, password: Array[Char]) extends CallbackHandler {

    override def handle(callbacks: Array[Callback]): Unit = {
      callbacks.foreach {
        case c: NameCallback =>
          c.setName(username)

        case c: PasswordCallback =>
          c.setPassword(password)

        case c =>
          throw new UnsupportedCallbackException(c,"Error")
      }
    }
  }

  /**
   * Null input returns MissingCredentials without touching JAAS. The login name is the domain
   * prefixed to the trimmed username, so domain "acme" and " bob " give "acme:bob"; the password
   * is trimmed too. A thrown LoginException maps to LogonFailure carrying its message, and a
   * subject that fails isValidSubject maps to JaasError; other exceptions propagate.
   */
  def doLogin(username: String, password: String): Either[LogMessage, Subject] =

    if (username == null || password == null)
      Left(ErrorCode(IdentityErrorCodes.MissingCredentials))
    else {
      try {
        log.debug(s"Attempting login for $username@${domain.name} with realm $realm")

        val cxt = new LoginContext(
          realm,
          LoginCallbackHandler(domain.name + ":" + username.trim, password.trim.toCharArray)
        )
        cxt.login()
        val subject = cxt.getSubject

        if (Authentication.isValidSubject(subject)) {
          Right(subject)
        } else {
          Left(ErrorCode(IdentityErrorCodes.JaasError))
        }
      } catch {
        case e: LoginException =>
          log.warn(s"LoginException: $e")
          Left(ErrorCode(IdentityErrorCodes.LogonFailure, Some(e.getMessage)))
      }
    }

  /**
   * Runs the cleanup with the caller's credentials and the age limit in seconds, wrapping the
   * returned count for the reply.
   */
  private def cleanSessions(msg: IdentityAPI.CleanSessions): IdentityAPI.CleanedCount =
    IdentityAPI.CleanedCount(new CleanSessions(vivace, msg.credentials, msg.timeSecs).run())
}
