package com.alvator.identity

import java.io.IOException
import java.security.Principal
import java.util.{Map => JMap}

import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer

import akka.actor.actorRef2Scala

import com.alvator.api.{DaCapoAPI, DaCapoSettings}
import com.alvator.arch.security.Authentication
import com.alvator.arch._

import javax.security.auth.Subject
import javax.security.auth.callback._
import javax.security.auth.login.LoginException
import javax.security.auth.spi.LoginModule

object V2LoginModule {
  def ensureRepositoryRootsAvailable(domain: Domain, subject: Subject) {
    val creds = Authentication.getCredentials(subject)
    // Only failures to obtain the client or send the message are caught; the request itself is not
    // awaited.
    try {
      val dacapo = DaCapoSettings.getDaCapoClient(domain)
      dacapo ! DaCapoAPI.EnsureRepositoryRootsExist(creds)
    }
    catch {
      case e: Exception =>
        val logger = new NamedLogger("V2LoginModule")
        logger.info("DaCapo not currently available")
    }
  }

  /**
   * Unlike ensureRepositoryRootsAvailable, errors here are not caught and reach the caller.
   */
  def removeRepositoryRoots(domain: Domain, subject: Subject) {
    val creds = Authentication.getCredentials(subject)
    val dacapo = DaCapoSettings.getDaCapoClient(domain)
    dacapo ! DaCapoAPI.Delete(creds, Path("User") / creds.username)
    dacapo ! DaCapoAPI.Delete(creds, Path("Temp") / creds.username)
  }
}

abstract class V2LoginModule extends LoginModule {

  private var subject: Subject = null
  private var handler: CallbackHandler = null
  private var userName: String = null
  private var ok = false

  protected val principals = new ListBuffer[Principal]

  /**
    * Initialize this <code>LoginModule</code>.
    *
    *
    * This method is called by the <code>LoginContext</code>
    * after this <code>LoginModule</code> has been instantiated.
    * The purpose of this method is to initialize this
    * <code>LoginModule</code> with the relevant information.
    * If this <code>LoginModule</code> does not understand
    * any of the data stored in <code>state</code> or
    * <code>options</code> parameters, they can be ignored.
    *
    *
    * 
    *
    * @param s the <code>Subject</code> to be authenticated. <p>
    *
    * @param ch a <code>CallbackHandler</code> for communicating
    * with the end user (prompting for user names and
    * passwords, for example). <p>
    *
    * @param state state shared with other configured LoginModules. <p>
    *
    * @param options the options specified in the login
    * <code>Configuration</code> for this particular
    * <code>LoginModule</code>.
    */
  override def initialize(
    s: Subject,
    ch: CallbackHandler,
    state: JMap[String, _],
    options: JMap[String, _]
  ): Unit = {
    // TODO - use shared state
    subject = s
    handler = ch
  }

  /**
    * Authenticate the user (first phase).
    *
    *
    * This method is called by the <code>LoginContext</code>.
    * This method prompts for and verifies a user name and password.
    *
    *
    * @return true always, since this <code>LoginModule</code>
    *         should not be ignored.
    * @exception javax.security.auth.login.LoginException if the authentication fails
    *            or this <code>LoginModule</code> is unable to perform the authentication.
    */
  override def login() = {
    val name = new NameCallback("Name: ")
    val pass = new PasswordCallback("Password: ", true)
    try {
      handler.handle(Array[Callback](name, pass))
      userName = name.getName
      // The outcome is kept in ok because commit and abort decide from it, not from this method's
      // result.
      ok = verify(userName, pass.getPassword)
      // The password is cleared before the failure check so it is wiped on a wrong password too.
      pass.clearPassword()
      // Failure is signalled only by exception; this method never returns false.
      if (!ok) throw new LoginException("Incorrect name/password")
      true
    }
    catch {
      // Callback errors are rethrown as LoginException, the only checked exception a LoginModule
      // may throw.
      case e: IOException =>
        throw new LoginException(e.toString)

      case e: UnsupportedCallbackException =>
        throw new LoginException(e.toString)
    }
  }

  /**
    * This method is called if the LoginContext's
    * overall authentication succeeded
    * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
    * succeeded).
    *
    *
    * If this LoginModule's own authentication attempt
    * succeeded (checked by retrieving the private state saved by the
    * <code>login</code> method), then this method associates relevant
    * Principals with the <code>Subject</code> located in the
    * <code>LoginModule</code>.
    *
    * 
    *
    * @return true if this LoginModule's own login and commit
    *         attempts succeeded, or false otherwise.
    */
  override def commit() =
    if (ok) {
      // principals is protected, so commit adds whatever it holds when login succeeded.
      subject.getPrincipals.addAll(principals)

      // TODO - revisit this (is there a better way to determine the domain?)
      val domain = Domain(userName.sliceAtFirst(':')._1.trim)
      val tokenHelper = TokenHelper.forDomain(domain)
      tokenHelper.addToken(subject)
      // Repository root creation is only requested here; failures reaching DaCapo are logged and
      // swallowed, so commit still succeeds.
      V2LoginModule.ensureRepositoryRootsAvailable(domain, subject)
      true
    }
    else false

  /**
    * This method is called if the LoginContext's
    * overall authentication failed.
    * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL
    * LoginModules did not succeed).
    *
    *
    * If this LoginModule's own authentication attempt
    * succeeded (checked by retrieving the private state saved by the
    * <code>login</code> and <code>commit</code> methods),
    * then this method cleans up any state that was originally saved.
    *
    * 
    *
    * @return false if this LoginModule's own login and/or commit attempts
    *         failed, and true otherwise.
    */
  override def abort() =
    // Nothing was added when this module's own login failed, so there is nothing to undo.
    if (!ok) false
    else {
      logout()
      true
    }

  /**
    * Logout a user.
    *
    *
    * This method removes the Principals
    * that were added by the <code>commit</code> method.
    *
    * 
    *
    * @return true in all cases since this <code>LoginModule</code>
    *         should not be ignored.
    */
  override def logout() = {
    subject.getPrincipals.removeAll(principals)
    // Clearing the buffer makes a second logout remove nothing.
    principals.clear()
    // Resetting ok makes a later abort return false.
    ok = false
    true
  }

  /**
   * Returns true only when the name and password are accepted; must not keep the password array.
   */
  def verify(name: String, pass: Array[Char]): Boolean
}
