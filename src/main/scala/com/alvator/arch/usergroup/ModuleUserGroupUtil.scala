/*
 * Implements UserGroupUtil by asking the domain's user/group actor and blocking on each reply with
 * waitFor. Calls that change a user or check a function pass the thread's current credentials, so
 * they must run inside Authentication.withCredentials or they throw. The companion is the factory
 * that Server registers.
 */
package com.alvator.arch.usergroup

import akka.actor.ActorRef

import com.alvator.api.UserGroupAPI._
import com.alvator.api.UserGroupSettings
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}
import com.alvator.arch.{Domain, LogMessage, UserGroupUtil}
import com.alvator.arch.security.Authentication
import com.alvator.ask._
import com.alvator.http.server.ExceptionResponse

/** UserGroupUtil over the user/group module; requests carry the current credentials. */
class ModuleUserGroupUtil(domain: Domain) extends UserGroupUtil {
  /**
   * The client is looked up again on each call rather than kept in a field.
   */
  private def ug: ActorRef = UserGroupSettings.getUserGroupClient(domain)

  def getPasswordPolicy(): PasswordPolicy = waitFor(ug ? GetPasswordPolicy)

  def changeUserPassword(username: String, oldPass: String, newPass: String): LogMessage =
    waitFor(ug ? ChangeUserPassword(Authentication.credentials, username, oldPass, newPass))

  def resetUserPassword(username: String): Either[LogMessage, String] =
    // A reset answers either the new password as Right or a reason that becomes a Left Error
    // message.
    waitFor(ug ? ResetUserPassword(Authentication.credentials, username)) match {
      case ok: ResetUserPasswordOk => Right(ok.password)
      case failed: ResetUserPasswordFailed => Left(LogMessage.Error(failed.reason))
    }

  def changeUserEMail(username: String, oldPass: String, newEMail: String): LogMessage =
    waitFor(ug ? ChangeUserEMail(Authentication.credentials, username, oldPass, newEMail))

  def getUserNames(): Set[String] = waitFor(ug ? GetUserNames).names

  /** None for a user the domain does not know (it answers 404). */
  def getUser(username: String): Option[User] =
    // Only a 404 ExceptionResponse becomes None; any other failure of the ask propagates to the
    // caller.
    try Some(waitFor(ug ? GetUser(username)))
    catch { case e: ExceptionResponse if e.code == 404 => None }

  def getUsers(): Set[User] = waitFor(ug ? GetUsers)

  /**
   * A user the domain does not know gives an empty set rather than an error.
   */
  def getUserGroups(username: String): Set[String] = getUser(username).map(_.groups).getOrElse(Set())

  def getGroupNames(): Set[String] = waitFor(ug ? GetGroupNames).names

  def getGroups(): Set[Group] = waitFor(ug ? GetGroups)

  def allowFunction(fn: String): Boolean = waitFor(ug ? IsFunctionAllowed(Authentication.credentials, fn)).allowed
}

object ModuleUserGroupUtil extends UserGroupUtil.Factory {
  def buildUserGroupUtil(domain: Domain): UserGroupUtil = new ModuleUserGroupUtil(domain)
}
