/*
 * The messages of the user/group module and of the child it keeps for each domain. Asking the
 * module ForDomain returns that child's ActorRef, which is how
 * UserGroupSettings.getUserGroupClient finds it. After that, the user, group, function, password
 * and per-user config requests all go to the child. A request that extends Replyable is answered
 * with the type it names. Most requests that don't extend Replyable get no answer;
 * IsAnonymousAllowed is the one that does.
 */
package com.alvator.api

import akka.actor.ActorRef
import akka.util.CompactByteString

import com.alvator.arch.{Credentials, Domain, LogMessage, Path}
import com.alvator.ask.Replyable

/** The messages of the user/group module (UserGroupModule) and its per-domain UserGroupDomain. */
object UserGroupAPI {

  /** A password as the store keeps it, encrypted. */
  type EncryptedString = String

  // Module: ForDomain answers the domain's child; StartDomain only creates it. Sent to every module.
  case class ForDomain(domain: Domain) extends Replyable[ActorRef]
  /**
   * IdentityAPI, JDBCDriversAPI and LicenceAPI alias this type and ForDomain, so one message value
   * starts a domain in any of those modules.
   */
  case class StartDomain(domain: Domain)

  /**
   * The full record read back by GetUser and GetUsers; groups holds group names, just as
   * Group.users holds user names.
   */
  case class User(name: String, admin: Boolean, enabled: Boolean, changePassword: Boolean,
                  groups: Set[String], email: String, extraFields: Option[Map[String, String]] = None)

  /** What PutUser changes: fields left None keep their stored values. */
  case class UserUpdate(name: String, admin: Option[Boolean] = None, enabled: Option[Boolean] = None,
                        changePassword: Option[Boolean] = None, email: Option[String] = None,
                        extraFields: Option[Map[String, String]] = None,
                        groups: Option[Set[String]] = None, password: Option[String] = None)

  case class Group(name: String, users: Set[String])

  /** A function right: the users ("*" all, "anon" anonymous) allowed to use it. */
  case class Function(name: String, users: Set[String])

  /** A function with its licensed limit; None is unlimited. */
  case class ConstrainedFunction(function: Function, limit: Option[Int])

  /**
   * The answer to IsFunctionAllowed; each case class fixes allowed, so a caller may test the flag
   * or match on the class.
   */
  sealed trait FunctionAccess { def fn: String; def username: String; def allowed: Boolean }
  case class FunctionAccessAllowed(fn: String, username: String) extends FunctionAccess { val allowed = true }
  case class FunctionAccessDenied(fn: String, username: String) extends FunctionAccess { val allowed = false }

  /**
   * The answer to IsAnonymousAllowed, which is sent without a Replyable type.
   */
  sealed trait AnonymousAccess
  case object AnonymousAccessAllowed extends AnonymousAccess
  case object AnonymousAccessDenied extends AnonymousAccess

  /**
   * Read with GetPasswordPolicy and replaced as a whole with PutPasswordPolicy.
   */
  case class PasswordPolicy(minLength: Int, maxLength: Int, mustHaveDigit: Boolean,
                            mustHaveUpperCase: Boolean, mustHaveLowerCase: Boolean,
                            mustHaveSymbolSet: String, mustNotHaveSymbolSet: String,
                            notSameAsLogon: Boolean, differentPasswordCount: Int,
                            retryAttemptLockoutCount: Int, maxPasswordExpiresDays: Int)

  /**
   * By position: minLength 6, maxLength 0, no digit, upper-case or lower-case character required,
   * both symbol sets empty, notSameAsLogon true, differentPasswordCount 5,
   * retryAttemptLockoutCount 5, maxPasswordExpiresDays 0.
   */
  val DefaultPasswordPolicy: PasswordPolicy = PasswordPolicy(6, 0, false, false, false, "", "",
                                                             true, 5, 5, 0)

  /** Characters that may not stand in a user name (names become store paths and "domain:name"). */
  val DisallowedUserNameCharacters = "/\\:*?\"<>|"

  /**
   * The answer to GetUserConfig: the path asked for, with data optional so that the reply can
   * carry no bytes.
   */
  case class UserConfig(username: String, path: Path, data: Option[CompactByteString])
  /**
   * The names of all users, groups and functions in one reply to GetUserGroupInfo.
   */
  case class UserGroupInfo(users: Set[String], groups: Set[String], functions: Set[String])
  case class UserNames(names: Set[String])
  case class GroupNames(names: Set[String])
  case class FunctionNames(names: Set[String])

  /**
   * Login is answered with one of these two; LoginFailed gives its reason as text.
   */
  sealed trait LoginResponse
  case class LoginOk(username: String, groups: Set[String], isAdmin: Boolean, changePassword: Boolean)
    extends LoginResponse
  case class LoginFailed(username: String, reason: String) extends LoginResponse

  /**
   * On success the reply carries the user's e-mail address and the new password as plain text.
   */
  sealed trait ResetUserPasswordResponse
  case class ResetUserPasswordOk(username: String, email: String, password: String)
    extends ResetUserPasswordResponse
  case class ResetUserPasswordFailed(username: String, reason: String) extends ResetUserPasswordResponse

  // Requests answered with a reply
  case class Login(username: String, password: String) extends Replyable[LoginResponse]
  case class AddUser(credentials: Credentials, user: User, password: String) extends Replyable[LogMessage]
  case object GetUserGroupInfo extends Replyable[UserGroupInfo]
  case object GetUserNames extends Replyable[UserNames]
  case class GetUser(name: String) extends Replyable[User]
  case object GetUsers extends Replyable[Set[User]]
  case object GetGroupNames extends Replyable[GroupNames]
  case class GetGroup(name: String) extends Replyable[Group]
  case object GetGroups extends Replyable[Set[Group]]
  case object GetFunctionNames extends Replyable[FunctionNames]
  case object GetFunctions extends Replyable[Set[Function]]
  case class GetFunction(name: String) extends Replyable[Function]
  case object GetConstrainedFunctions extends Replyable[Set[ConstrainedFunction]]
  /**
   * Takes credentials, so the check is made for the user who signed in, and the answer is a
   * FunctionAccess for fn.
   */
  case class IsFunctionAllowed(credentials: Credentials, fn: String) extends Replyable[FunctionAccess]
  case object GetPasswordPolicy extends Replyable[PasswordPolicy]
  case class ChangeUserPassword(credentials: Credentials, username: String, oldPass: String, newPass: String)
    extends Replyable[LogMessage]
  case class ChangeUserEMail(credentials: Credentials, username: String, oldPass: String, newEMail: String)
    extends Replyable[LogMessage]
  case class ResetUserPassword(credentials: Credentials, username: String)
    extends Replyable[ResetUserPasswordResponse]
  case class GetUserConfig(credentials: Credentials, path: Path) extends Replyable[UserConfig]
  case class DisableUsersByAccess(credentials: Credentials, noAccessDays: Int) extends Replyable[LogMessage]

  // Requests without a reply (IsAnonymousAllowed is answered with an AnonymousAccess)
  case class PutUser(credentials: Credentials, user: UserUpdate)
  case class DeleteUser(credentials: Credentials, name: String)
  case class ResetFailedLoginCount(credentials: Credentials, username: String)
  case class PutGroup(credentials: Credentials, group: Group)
  case class DeleteGroup(credentials: Credentials, name: String)
  case class PutFunction(credentials: Credentials, function: Function)
  case class AddFunctionUser(credentials: Credentials, function: String, user: String)
  case class DeleteFunction(credentials: Credentials, name: String)
  case class PutPasswordPolicy(credentials: Credentials, policy: PasswordPolicy)
  /**
   * One enabled flag is applied to every user named in the set.
   */
  case class BulkEnable(credentials: Credentials, enabled: Boolean, users: Set[String])
  case class SetGroupAccess(credentials: Credentials, group: String, enable: Boolean)
  case class SetUserConfig(credentials: Credentials, path: Path, content: CompactByteString)
  case class DeleteUserConfig(credentials: Credentials, path: Path)
  case class PromoteAnonymousUserConfig(credentials: Credentials, sessionId: String)
  case object IsAnonymousAllowed
}
