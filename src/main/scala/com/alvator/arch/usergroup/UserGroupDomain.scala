/*
 * Runs one Akka actor per domain that keeps the domain's users, groups, memberships, functions and
 * password policy in memory and mirrors each change to a persistent node tree reached through the
 * vivace client. The constructor sends one read request per module path, and the replies arrive in
 * receiveOther, where they replace the in-memory state. Replyable messages such as login, lookups
 * and access checks answer from that in-memory state. Mutating commands check admin rights, change
 * the store, then send a fire-and-forget write serialised as JSON with json4s. Until the load
 * replies have arrived, queries see empty collections and every login fails with "No such user".
 */
package com.alvator.arch.usergroup

import javax.security.auth.login.LoginException

import akka.actor._
import akka.util.CompactByteString
import com.alvator.api.AuditAPI._
import com.alvator.api.{LicenceSettings, _}
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.LicenceAPI.GetLicenceProperties
import com.alvator.api.UserGroupAPI._
import com.alvator.api.VivaceAPI._
import com.alvator.api.VivaceSettings._
import com.alvator.arch._
import com.alvator.arch.usergroup.UserGroupStore.{UserInfo, _}
import com.alvator.arch.usergroup.action
import com.alvator.arch.UserGroupManagement._
import com.alvator.arch.usergroup.action.UserConfigActions._
import com.alvator.ask._
import com.alvator.http.server.ExceptionResponse
import org.json4s.{DefaultFormats, _}
import org.json4s.native.JsonMethods._

import scala.collection.mutable.HashMap

/**
 * Builds the Props for a separate UserGroupDomain actor for each Domain, so each domain has its
 * own in-memory store and password policy.
 */
class UserGroupDomainFactory extends UGDFactory {
  def forDomain(d: Domain) = Props(new UserGroupDomain(d))
}

/**
 * Users, groups and functions are stored as one child node per entity, named after it under their
 * path, while membership and password policy are each one node holding a whole JSON document.
 */
object UserGroupDomain {
  val MODULE            = Path("/module/usergroupdb")
  val UserPath          = MODULE / "user"
  val GroupPath         = MODULE / "group"
  val MemberPath        = MODULE / "membership"
  val FunctionPath      = MODULE / "function"
  val PasswordPolicyPath= MODULE / "password-policy"

  /**
   * isAnonymousAllowed checks only whether this node exists, not what it contains.
   */
  val SessionAnonPath   = Path("/session/anonymous")

  val AuditComponent = Component("Arch-Identity", "UserGroupDomain")
}

class UserGroupDomain(domain: Domain) extends ReplyingActor with ShutdownHandler with LoggingHelper2 {
  import UserGroupDomain._

  implicit val exeCxt = context.dispatcher

  implicit val jsonFormats = DefaultFormats

  val ugstore = new UserGroupStore

  /**
   * Keyed by function name. A Function's users set holds user names, "*" for any named user, or
   * "anon" for anonymous sessions.
   */
  val functions = new HashMap[String, Function]
  /**
   * Stays at the default until the policy node loads, and keeps its previous value if that node is
   * missing or does not parse.
   */
  var passwordPolicy = DefaultPasswordPolicy
  val vivace = getVivaceClient(domain)

  // These requests are sent once, from the constructor, with no retry. Each reply is matched by
  // its path in receiveOther.
  vivace ! GetChildren(UserPath)
  vivace ! GetChildPaths(GroupPath)
  vivace ! GetData(MemberPath)
  vivace ! GetChildren(FunctionPath)
  vivace ! GetData(PasswordPolicyPath)

  override def preStart(): Unit = {
    super.preStart()
    log.info("Starting " + domain.name)
  }

  override def postStop(): Unit = {
    log.info("Stopping " + domain.name)
    super.postStop()
  }

  /**
   * Each case's value is the reply. Failures are thrown instead of returned: ExceptionResponse
   * with 404 for unknown names, 403 from requireAdmin, 400 from validation, and LoginException
   * from login.
   */
  def receiveReplyable[T]: PartialFunction[Replyable[T], T] = {
    case Login(username, password) => login(username, password)
    // The admin check runs before addUser, so a non-admin caller never reaches the duplicate-name
    // or password checks.
    case AddUser(creds, user, password) => requireAdmin(creds); addUser(creds, user, password)

    case GetUserGroupInfo   => UserGroupInfo(
      ugstore.getUserNames,
      ugstore.getGroupNames,
      functions.keySet.toSet
    )

    case GetUserNames       => UserNames(ugstore.getUserNames)
    case GetUser(name)      => ugstore.getUser(name).getOrElse(
                               throw new ExceptionResponse(404, Some(s"User $name not found")))
    case GetUsers           => ugstore.getUsers

    case GetGroupNames      => GroupNames(ugstore.getGroupNames)
    case GetGroup(name)     => ugstore.getGroup(name).getOrElse(
                               throw new ExceptionResponse(404, Some(s"Group $name not found")))
    case GetGroups          => ugstore.getGroups

    case GetFunctionNames   => FunctionNames(functions.keySet.toSet)
    case GetFunctions       => functions.values.toSet
    case GetFunction(name)  => functions.get(name).getOrElse(
                               throw new ExceptionResponse(404, Some(s"Function $name not found")))

    case GetConstrainedFunctions
                            => getConstrainedFunctions
    case IsFunctionAllowed(creds, fn)
                            => isFunctionAllowed(creds, fn)

    case GetPasswordPolicy  => passwordPolicy

    // These action objects get this actor and run at once inside the handler, so they work on the
    // same state the handler sees.
    case ChangeUserPassword(creds, username, oldPass, newPass) =>
      new action.ChangeUserPassword(this, creds, username, oldPass, newPass).run()

    case ChangeUserEMail(creds, username, oldPass, newEMail) =>
      new action.ChangeUserEMail(this, creds, username, oldPass, newEMail).run()

    case ResetUserPassword(creds, username) =>
      new action.ResetUserPassword(this, creds, username).run()

    case GetUserConfig(creds, path) => getUserConfig(this, creds, path)

    case DisableUsersByAccess(creds, noAccessDays) => disableUsersByAccess(creds, noAccessDays)
  }

  /**
   * Mutating commands here return nothing. Because requireAdmin runs first in each admin case, a
   * rejected caller changes nothing.
   */
  def receiveOther: PartialFunction[Any, Unit] = {
    case NodeChildren(UserPath, users)      => loadUsers(users)
    case NodeChildPaths(GroupPath, groups)  => loadGroups(groups)
    case NodeChildren(FunctionPath, funcs)  => loadFunctions(funcs)

    case GetDataResponse(MemberPath, Some(data), _) => loadMembers(data.data)
    // A missing membership node only logs, so any membership already in the store stays as it was.
    case GetDataResponse(MemberPath, None, _)       => log.error("No membership data")

    case GetDataResponse(PasswordPolicyPath, Some(data), _) => loadPasswordPolicy(data.data)
    case GetDataResponse(PasswordPolicyPath, None, _) => log.error("No policy data")

    // Applies a partial update: each Option field in user that is None keeps the stored value. If
    // the user does not exist, the store and membership are left alone, but the password step
    // below still runs.
    case PutUser(creds, user) => requireAdmin(creds); log.info(s"PutUser(${creds.username},$user)")
                                 for(info <- ugstore.getUserInfo(user.name)) {

                                   val newInfo = info.copy(
                                     admin = user.admin getOrElse info.admin,
                                     enabled = user.enabled getOrElse info.enabled,
                                     changePassword = user.changePassword getOrElse info.changePassword,
                                     email = user.email getOrElse info.email,
                                     extraFields =  user.extraFields orElse info.extraFields
                                   )

                                   ugstore.addUserInfo(newInfo)
                                   saveUser(newInfo)

                                   // Membership is replaced only when groups is given, but the
                                   // whole membership document is rewritten either way.
                                   user.groups.foreach( gs => ugstore.setUserMembership(user.name, gs) )
                                   saveMembers(ugstore.getMemberInfo())
                                 }

                                 // A password that is blank after trimming is skipped. A new one
                                 // goes through ChangeUserPassword with an empty old password.
                                 for (newPass <- user.password) {
                                   if (newPass.trim != "")
                                     new action.ChangeUserPassword(this, creds, user.name, "", newPass).run()
                                 }

    case DeleteUser(creds, name) => requireAdmin(creds); log.info(s"DeleteUser(${creds.username},$name)")
                                    ugstore.removeUserInfo(name)
                                    deleteUser(name)
                                    saveMembers(ugstore.getMemberInfo())

    case ResetFailedLoginCount(creds, username) => resetFailedLogins(creds, username)

    // The group node stores no data, only its name. The given users replace the group's current
    // membership.
    case PutGroup(creds, group) => requireAdmin(creds)
                                   val info = GroupInfo(group.name)
                                   ugstore.addGroupInfo(info)
                                   ugstore.setGroupMembership(group.name, group.users)
                                   saveGroup(info)
                                   saveMembers(ugstore.getMemberInfo())

    case DeleteGroup(creds, name) => requireAdmin(creds)
                                     ugstore.removeGroupInfo(name)
                                     deleteGroup(name)
                                     saveMembers(ugstore.getMemberInfo())

    // Replaces any function that has the same name.
    case PutFunction(creds, fn) => requireAdmin(creds)
                                   functions += (fn.name -> fn)
                                   saveFunction(fn)

    // An unknown function name is ignored without a reply. Because users is a set, adding a user
    // who is already listed changes nothing, but the function is still saved.
    case AddFunctionUser(creds, fnName, user) => requireAdmin(creds)
                                                for (fn <- functions.get(fnName)) {
                                                  val fn2 = fn.copy(users = fn.users + user)
                                                  functions += (fn2.name -> fn2)
                                                  saveFunction(fn2)
                                                }

    case DeleteFunction(creds, name) => requireAdmin(creds)
                                        functions.remove(name)
                                        deleteFunction(name)

    // Takes effect at once for later lockout and expiry checks in login and for new-password
    // checks.
    case PutPasswordPolicy(creds, pp) => requireAdmin(creds)
                                         passwordPolicy = pp
                                         savePasswordPolicy(pp)

    // Unknown names are dropped by flatMap. Only users whose flag actually changes are written.
    // Unlike SetGroupAccess, admins are included here.
    case BulkEnable(creds, enabled, users) => requireAdmin(creds)
                                               users flatMap ugstore.getUserInfo foreach { info =>
                                                 if(info.enabled != enabled) {
                                                   val newInfo = info.copy(enabled = enabled)
                                                   ugstore.addUserInfo(newInfo)
                                                   saveUser(newInfo)
                                                 }
                                               }

    // Skips admin users, so disabling a group cannot disable an admin. An unknown group does
    // nothing.
    case SetGroupAccess(creds, group, enable) => requireAdmin(creds)
                                                 ugstore.getGroup(group) foreach { g =>
                                                   g.users foreach { user =>
                                                     ugstore.getUserInfo(user) foreach { info =>
                                                       if (info.enabled != enable && !info.admin) {
                                                         val newInfo = info.copy(enabled = enable)
                                                         ugstore.addUserInfo(newInfo)
                                                         saveUser(newInfo)
                                                       }
                                                     }
                                                   }
                                                 }

    case SetUserConfig(creds, path, content) =>
      setUserConfig(this, creds, path, content)

    case DeleteUserConfig(creds, path) =>
      deleteUserConfig(this, creds, path)

    case PromoteAnonymousUserConfig(creds, sessionId) =>
      promoteAnonymousUserConfig(this, creds, sessionId)

    // sender() is captured now, because the reply is sent later from a future callback.
    case IsAnonymousAllowed => isAnonymousAllowed(sender())

    case Shutdown => handleShutdown()
  }

  private def requireAdmin(creds: Credentials) = {
    if (!creds.isAdmin) throw new ExceptionResponse(403, Some("Admin required"))
  }

  /**
   * Replaces all users. Nodes that fail to parse are logged by toUserInfo and dropped, so one bad
   * node does not block the others.
   */
  private def loadUsers(nds: Vector[NodeData]) = ugstore.setUsers(nds flatMap toUserInfo)

  /**
   * Only the child node names are used. A group carries no other data.
   */
  private def loadGroups(groupNames: Set[String]) =
    ugstore.setGroups(groupNames.map(n => GroupInfo(n)).toSeq)

  /**
   * Unlike toUserInfo, toMemberInfo catches nothing, so malformed membership JSON ends this
   * handler with an exception.
   */
  private def loadMembers(bytes: CompactByteString) = ugstore.setMembers(toMemberInfo(bytes))

  /**
   * Clearing first makes sure functions whose nodes were removed disappear. toFunction catches
   * nothing, so a node that fails to parse stops the loop with only part of the map rebuilt.
   */
  private def loadFunctions(nds: Vector[NodeData]) = {
    functions.clear()
    nds foreach { nd =>
      val f = toFunction(nd.data)
      functions += (f.name -> f)
    }

    log.info("Functions loaded: " + functions.keySet.toSeq.sorted.mkString(","))
  }

  /**
   * Checks run in this order: a disabled account throws, a lockout returns LoginFailed, the
   * password is compared, and then SignIn membership is checked. An unknown user gets LoginFailed
   * with no audit record.
   */
  private def login(username: String, password: String): LoginResponse = {

    // Computes the candidate from the attempt, the stored password value and the user name, so
    // that equal results mean the password matches.
    def enc(pass: String, user: UserInfo): EncryptedString =
      encryptToMatch(user.password, user.name, pass)

    ugstore.getUserInfo(username) match {
      case Some(user) =>
        if(! user.enabled) {
          Audit.record(AuditMessage(domain.name, username, AuditComponent, Failure(username, "login failed", "User disabled")))
          throw new LoginException(s"$username User account disabled")
        }

        // An absent record counts as zero failed logins. The second field is the failure count,
        // and a successful login puts the current time in the first.
        val loginInfo = user.loginInfo getOrElse LoginInfo(0, 0)

        // With retryAttemptLockoutCount 3, a user with 3 recorded failures is locked before the
        // password is checked, so further attempts neither raise the count nor show whether the
        // password is right. A count of 0 or less turns lockout off.
        if (passwordPolicy.retryAttemptLockoutCount > 0 &&
            loginInfo.failedLogins >= passwordPolicy.retryAttemptLockoutCount) {

          val action = Failure(username, "login failed", s"Retry attempt lockout (${loginInfo.failedLogins})")
          Audit.record(AuditMessage(domain.name, username, AuditComponent, action))
          LoginFailed(username, "User account locked due to multiple failed logins")
        } else if (user.password == enc(password, user)) {
          // If there is no SignIn function, the allowed set is empty and even a correct password
          // is refused. "*" admits any named user.
          val allowed = functions.get("SignIn").map(_.users).getOrElse(Set())
          if (allowed.contains(username) || allowed.contains("*")) {
            // A successful login sets the failure count back to 0 and records the login time.
            val update  = LoginInfo(System.currentTimeMillis(), 0)
            val newInfo = user.copy(loginInfo = Some(update))
            ugstore.addUserInfo(newInfo)
            saveUser(newInfo)

            val changePassword = needsChangePassword(user)

            val action = Success(username, "login ok", "")
            Audit.record(AuditMessage(domain.name, username, AuditComponent, action))

            LoginOk(username,
              ugstore.getUserGroups(username),
              user.admin,
              changePassword)
          } else {
            val action = Failure(username, "login failed", "SignIn disallowed")
            Audit.record(AuditMessage(domain.name, username, AuditComponent, action))
            throw new LoginException(s"$username SignIn disallowed")
          }
        }
        else {
          // For example, 2 stored failures become 3, and the reply says "Incorrect password (3)".
          // With a lockout count of 3, the next attempt is locked out.
          val update = loginInfo.copy(failedLogins = loginInfo.failedLogins + 1)
          val newInfo = user.copy(loginInfo = Some(update))
          ugstore.addUserInfo(newInfo)
          saveUser(newInfo)

          val action = Failure(username, "login failed", s"Incorrect password (${update.failedLogins})")
          Audit.record(AuditMessage(domain.name, username, AuditComponent, action))
          LoginFailed(username, s"Incorrect password (${update.failedLogins})")
        }

      case None =>
        LoginFailed(username, "No such user")
    }
  }

  /**
   * Audited under the admin's name. An unknown user is logged, recorded as a Failure, and nothing
   * is stored.
   */
  private def resetFailedLogins(creds: Credentials, username: String) = {
    requireAdmin(creds)

    val action = ugstore.getUserInfo(username) match {
      case Some(user) => val loginInfo = user.loginInfo getOrElse LoginInfo(0, 0)
                         val update = loginInfo.copy(failedLogins = 0)
                         val newInfo = user.copy(loginInfo = Some(update))
                         ugstore.addUserInfo(newInfo)
                         saveUser(newInfo)
                         Success(username, "reset failed logins", "")
      case _          => log.warn(s"Request for reset failed logins. No such user: $username")
                         Failure(username, "reset failed logins", "")
    }

    Audit.record(AuditMessage(domain.name, creds.username, AuditComponent, action))
  }

  /**
   * The store decides which users to disable. Sorting the names makes the audit records come out
   * in a fixed order, one per disabled user.
   */
  private def disableUsersByAccess(creds: Credentials, noAccessDays: Int): LogMessage = {
    requireAdmin(creds)

    val set = ugstore.disableUsersByAccess(this, noAccessDays)
    set.toList.sorted foreach { u =>
      val action = Success(u, "disabled due to no access", noAccessDays.toString)
      Audit.record(AuditMessage(domain.name, creds.username, AuditComponent, action))
    }

    LogMessage.Info(s"${set.size} users disabled")
  }

  private def needsChangePassword(user: UserInfo) =
    user.changePassword ||
    passwordExpired(user)

  /**
   * days uses integer division of the milliseconds since user.changed. With max 90, 100 days gives
   * true and an info log. 200 days is over 2*90, so it logs a warning that the password has been
   * expired for 110 days. A max of 0 or less never expires.
   */
  private def passwordExpired(user: UserInfo) = {
    val max = passwordPolicy.maxPasswordExpiresDays

    if(max > 0) {
      val diff = System.currentTimeMillis() - user.changed
      val days = diff / (24 * 60 * 60 * 1000)

      if(days > (2 * max)) {
        log.warn(s"User ${user.name} password has expired for ${days - max} days")
      } else if(days > max) {
        log.info(s"User ${user.name} password has expired")
      }

      days > max
    } else {
      false
    }
  }

  /**
   * A parse or extract error is logged and leaves the current policy in place.
   */
  private def loadPasswordPolicy(bs: CompactByteString) = {
    try {
      val json = parse(bs.utf8String)
      passwordPolicy = json.extract[PasswordPolicy]
    } catch {
      case ex: Exception => log.error(s"Error loading password policy: $ex", ex)
    }
  }

  private def toUserInfo(nd: NodeData): Option[UserInfo] = {
    try {
      val json = parse(nd.data.utf8String)
      Some(json.extract[UserInfo])
    } catch {
      case ex: Exception => log.error(s"Can't read UserInfo from ${nd.path}: $ex")
                            None
    }
  }

  private def toMemberInfo(bs: CompactByteString): Seq[MemberInfo] = {
    val json = parse(bs.utf8String)
    json.extract[List[MemberInfo]]
  }

  private def toFunction(bs: CompactByteString) : Function = {
    val json = parse(bs.utf8String)
    json.extract[Function]
  }

  /**
   * Waits for the licence properties reply inside the handler. Each function's limit comes from
   * key "Access.<name>": "unlimited" gives None, "5" gives Some(5), and a missing key or a value
   * toOptInt cannot read gives Some(0).
   */
  def getConstrainedFunctions(): Set[ConstrainedFunction] = {
    val licence = LicenceSettings.getLicenceRoot
    val lprops = waitFor(licence ? GetLicenceProperties(domain)).map

    functions.values.map { fn =>

      val value = lprops.getOrElse(s"Access.${fn.name}", "0")
      val limit = if (value == "unlimited")
        None
      else
        Some(value.toOptInt.getOrElse(0))

      ConstrainedFunction(fn, limit)

    }.toSet
  }

  /**
   * An anonymous user matches only "anon". A named user matches their own name or "*". So a
   * function whose users set is {"*"} denies anonymous callers, and an undefined function denies
   * everyone.
   */
  def isFunctionAllowed(creds: Credentials, fn: String): FunctionAccess = {
    val names = if (creds.isAnon) Set("anon") else Set(creds.username, "*")
    val ok = functions.get(fn) match {
      case Some(f) => (f.users intersect names).nonEmpty

      case None    => log.info(s"Function $fn undefined")
                      false
    }

    if (ok)
      FunctionAccessAllowed(fn, creds.username)
    else {
      log.info(s"Function $fn denied for $names")
      FunctionAccessDenied(fn, creds.username)
    }
  }

  /**
   * Access needs both the anonymous session node to exist and "anon" to be in SignIn. If the ask
   * fails, map does not run and replyTo gets no answer.
   */
  def isAnonymousAllowed(replyTo: ActorRef): Unit = {
    // read in the actor, not in the future's callback
    val anonSignIn = signInAllowed()
    vivace ? Exists(SessionAnonPath) map { reply =>
      replyTo ! (if (reply.exists && anonSignIn)
        AnonymousAccessAllowed
      else
        AnonymousAccessDenied)
    }
  }

  // that is, if anonymous user has been added to the SignIn function
  private def signInAllowed() = functions.get("SignIn") match {
    case Some(f) => f.users contains "anon"
    case None    => false
  }

  /**
   * Throws 400 for an empty name or one containing any DisallowedUserNameCharacters.
   */
  def validateUser(user: User) = {
    var uname = user.name
    if (uname.length == 0) throwError("User Name Blank")
    if (uname.exists(DisallowedUserNameCharacters.contains(_))) throwError("Disallowed Characters In User Name")
  }

  /**
   * Checks the password against the current policy with no previous password. A Left error code
   * becomes a 400. A Right is the encrypted value that is stored.
   */
  def encryptNewPassword(username: String, password: String): EncryptedString = {
    PasswordValidator.check(passwordPolicy, None, username, password) match {
      case Left(err)     => throwError(s"Identity error code: $err")
      case Right(encpass) => encpass
    }
  }

  /**
   * The result type is Nothing, which lets it stand in for a value in a match branch such as
   * encryptNewPassword's.
   */
  def throwError(msg : String) = {
    throw new ExceptionResponse(400, Option(msg))
  }

  /**
   * A duplicate name, a password that breaks the policy, or an invalid name each throw 400 before
   * the store is touched. The password is checked before the name, so its error is reported first.
   */
  def addUser(creds: Credentials, user: User, password: String): LogMessage = {
    if(ugstore.getUserInfo(user.name).isDefined) {
      throw new ExceptionResponse(400, Some(s"User ${user.name} already exists"))
    }

    val encpass = encryptNewPassword(user.name, password)
    val info = UserGroupStore.buildNewUserInfo(user,encpass)
    log.debug(info)

    validateUser(user);

    ugstore.addUserInfo(info)
    ugstore.setUserMembership(user.name, user.groups)
    saveUser(info)
    saveMembers(ugstore.getMemberInfo())
    LogMessage.None
  }

  /**
   * Writes the user's full JSON to a persistent node named after the user. Both new users and
   * updates go through this same message.
   */
  def saveUser(u: UserInfo) =
    vivace ! CreateIfNotExists(UserPath / u.name, Some(toJson(u)), persistent = true)

  def deleteUser(name: String) =
    vivace ! Delete(UserPath / name)

  def saveGroup(g: GroupInfo) =
    vivace ! CreateIfNotExists(GroupPath / g.name, None, persistent = true)

  def deleteGroup(name: String) =
    vivace ! Delete(GroupPath / name)

  /**
   * Writes the whole membership set as one pretty-printed document, even when only one user or
   * group changed.
   */
  def saveMembers(ms: Set[MemberInfo]) =
    vivace ! CreateIfNotExists(MemberPath, Some(toPrettyJson(ms)), persistent = true)

  def saveFunction(fn: Function) =
    vivace ! CreateIfNotExists(FunctionPath / fn.name, Some(toJson(fn)), persistent = true)

  def deleteFunction(name: String) =
    vivace ! Delete(FunctionPath / name)

  def savePasswordPolicy(pp: PasswordPolicy) =
    vivace ! CreateIfNotExists(PasswordPolicyPath, Some(toJson(pp)), persistent = true)

  /**
   * Decomposes the value using the implicit DefaultFormats, the same formats extract uses when
   * loading, so saved nodes can be read back.
   */
  def toJson(obj: Any): CompactByteString =
      CompactByteString( compact( render( Extraction.decompose(obj) ) ) )

  def toPrettyJson(obj: Any): CompactByteString =
      CompactByteString( pretty ( render( Extraction.decompose(obj) ) ) )
}
