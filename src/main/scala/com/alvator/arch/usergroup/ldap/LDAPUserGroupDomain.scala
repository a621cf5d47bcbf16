/*
 * An actor that answers user and group lookups and password checks from an LDAP connection, and
 * passes authorization, function names and per-user configuration to a child UserGroupDomain. At
 * construction it reads its JSON settings from Vivace while blocking, loads the connection factory
 * class named in them by reflection and opens the connection, so a missing config node or a bad
 * class name fails actor creation. Login and the function-access check use both sources: LDAP
 * confirms that the user exists or that the password matches, then the child decides through an
 * ask whose result is piped to the sender captured in receive. Writes to users and groups are only
 * logged, and unmatched messages go to the child.
 */
package com.alvator.arch.usergroup.ldap

import scala.concurrent.{ExecutionContextExecutor, Future}

import akka.actor.{Actor, ActorRef, Props, Status}
import akka.pattern.pipe
import akka.util.CompactByteString
import org.json4s._
import org.json4s.native.JsonParser

import com.alvator.api._
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.UserGroupAPI._
import com.alvator.api.VivaceAPI.{GetData, GetDataResponse, NodeData}
import com.alvator.api.AuditAPI._
import com.alvator.arch.{Credentials, Domain, LoggingHelper2, Path, Token}
import com.alvator.arch.usergroup.{UGDFactory, UserGroupDomain}
import com.alvator.ask._
import com.alvator.http.server.ExceptionResponse

class LDAPUserGroupDomainFactory extends UGDFactory {
  def forDomain(d: Domain): Props = Props(new LDAPUserGroupDomain(d))
}

/**
 * Reads the node at a path and turns it into a T; the Manifest gives json4s the runtime type it
 * needs for extraction.
 */
trait JsonLoader {
  def loadJson[T](path: Path)(implicit mf: Manifest[T]): T
}

object LDAPUserGroupDomain {
  /**
   * Vivace path of the LDAPConfig JSON that is read once, while the actor is being built.
   */
  val ModuleConfig: Path = Path("/module/usergroupdb/ldap")
  val UserCAM = ComponentAuditMessage(Component("Identity", "LDAPUserGroup"))
}

/**
 * The <b>LDAPUserGroupDomain</b> actor delegates all 'User/Group'
 * queries to LDAP while forwarding all other requests (authorization, configuration, etc.) to an
 * internal UserGroupDomain.  Attempts to add or modify users/groups are only logged as
 * unsupported.
 */
class LDAPUserGroupDomain(domain: Domain)
    extends Actor with ShutdownHandler with JsonLoader with LoggingHelper2 {

  import LDAPUserGroupDomain._
  import VivaceSettings.DefaultTimeout

  implicit val exeCxt: ExecutionContextExecutor = context.dispatcher
  private val passwordPolicy = DefaultPasswordPolicy
  val baseUserGroupDomain: ActorRef = buildChild(Props(new UserGroupDomain(domain)), "BaseUserGroupDomain")

  val vivace: ActorRef = VivaceSettings.getVivaceClient(domain)
  /**
   * Vals are initialized in declaration order, so vivace has to be declared above this line; if it
   * came later, loadJson would see it as null.
   */
  val ldapConfig: LDAPConfig = loadJson[LDAPConfig](ModuleConfig)
  val loader: ClassLoader = Thread.currentThread.getContextClassLoader
  /**
   * The context class loader is used and the class is initialized at once; newInstance needs a
   * public no-argument constructor, and the cast fails if the class is not an
   * LDAPConnectionFactory.
   */
  val cls: Class[_]  = Class.forName(ldapConfig.connectionFactory, true, loader)
  val factory: LDAPConnectionFactory = cls.newInstance.asInstanceOf[LDAPConnectionFactory]
  val conn: LDAPConnection = factory.getInstance(this, ldapConfig)

  /**
   * Blocks the actor thread until Vivace replies or DefaultTimeout passes; absent data throws, and
   * so does a JSON parse or extract failure, which fails construction.
   */
  def loadJson[T](path: Path)(implicit mf: Manifest[T]): T = {
    implicit val formats = DefaultFormats
    val configNode: NodeData =
      VivaceSettings.waitFor(vivace.?[GetDataResponse](GetData(path))).
        optData.getOrElse {
          throw new RuntimeException(s"No LDAP config at: $ModuleConfig")
      }
    val json = configNode.data.utf8String
    JsonParser.parse(json).extract[T]
  }

  // Only the message type is logged, as some messages carry passwords
  private def unsupported(msg: Any): Unit =
    log.warn(s"LDAPUserGroupDomain does not support ${msg.getClass.getSimpleName}")

  private def getUser(sender: ActorRef, username: String): Unit =
    if (conn.userExists(username))
      sender ! conn.getUser(username)
    else
      // An unknown user gets a Failure carrying a 404 ExceptionResponse instead of a user value.
      sender ! Status.Failure(new ExceptionResponse(404, Some(s"User $username not found")))

  private def login(sender: ActorRef, username: String, password: String): Unit =
    if (conn.isValid(username, password)) {
      // These credentials have an empty set and both flags false, and are used only to ask the
      // child whether SignIn is permitted.
      val creds = Credentials(new Token(domain, "dummy"), username, Set(), false, false)

      // Verify that the 'SignIn' function is allowed for this user
      val futureReply: Future[FunctionAccess] =
        baseUserGroupDomain.?[FunctionAccess](IsFunctionAllowed(creds, "SignIn"))

      // The callback runs after receive has returned, so it uses the sender passed in rather than
      // the actor's current sender. If the ask fails, the caller gets the failure.
      (for (reply <- futureReply) yield {
        if (reply.allowed) {
          // This runs on a dispatcher thread after receive has returned, so conn is used outside
          // the actor's message handling.
          val user = conn.getUser(username)
          LoginOk(username, user.groups, user.admin, false)
        }
        else
          LoginFailed(username, "LDAP login ok, but SignIn disallowed")
      }) pipeTo sender
    }
    else
      // A wrong password answers at once and never asks the child.
      sender ! LoginFailed(username, "LDAP login failed")

  /**
   * Users missing from LDAP are denied here without asking the child; for known users the child's
   * reply, or a failed ask, goes to the caller.
   */
  private def isFunctionAllowed(sender: ActorRef, creds: Credentials, fn: String): Unit = {
    // Make sure that the user is known in LDAP
    if (conn.userExists(creds.username))
      // Internal store makes the authorization decision
      baseUserGroupDomain.?[FunctionAccess](IsFunctionAllowed(creds, fn)) pipeTo sender
    else
      sender ! FunctionAccessDenied(fn, creds.username)
  }

  private def getUserGroupInfo(sender: ActorRef): Unit = {
    // Use LDAP for 'Users' and 'Groups'
    val users = conn.getUserNames.names
    // Both LDAP calls finish before the ask is sent; only the function names wait on the child.
    val groups = conn.getGroupNames.names

    // Use internal store for 'functions'
    (for {
      // Users and groups come from LDAP, but function names come from the internal store. If this
      // ask fails, the failure is sent.
      functions <- baseUserGroupDomain.?[FunctionNames](GetFunctionNames)
    } yield {
      UserGroupInfo(
        users,
        groups,
        functions.names)
    }) pipeTo sender
  }

  private def getUserConfig(sender: ActorRef, creds: Credentials, path: Path): Unit =
    baseUserGroupDomain.?[UserConfig](GetUserConfig(creds, path)) pipeTo sender

  /**
   * Fire-and-forget: the caller gets no reply from this actor, and the child sees this actor as
   * the sender. The same holds for promote and delete below.
   */
  private def setUserConfig(sender: ActorRef, creds: Credentials, path: Path, contents: CompactByteString): Unit =
    baseUserGroupDomain ! SetUserConfig(creds, path, contents)

  private def promoteUserConfig(sender: ActorRef, creds: Credentials, sessionId: String): Unit =
    baseUserGroupDomain ! PromoteAnonymousUserConfig(creds, sessionId)

  private def deleteUserConfig(sender: ActorRef, creds: Credentials, path: Path): Unit =
    baseUserGroupDomain ! DeleteUserConfig(creds, path)

  /**
   * Cases match from top to bottom, so every explicit case has to stay above the catch-all at the
   * end, or it would be forwarded to the child.
   */
  def receive: Actor.Receive = {
    //user group
    case g: GetUser                                => getUser(sender, g.name)
    case GetUserNames                              => sender ! conn.getUserNames
    case GetUsers                                  => sender ! conn.getUsers
    case g: GetGroup                               => sender ! conn.getGroup(g.name)
    case GetGroupNames                             => sender ! conn.getGroupNames
    case GetGroups                                 => sender ! conn.getGroups
    case l: Login                                  => login(sender, l.username, l.password)

    case GetUserGroupInfo                          => getUserGroupInfo(sender)
    case c: IsFunctionAllowed                      => isFunctionAllowed(sender, c.credentials, c.fn)

    // Config
    case c: GetUserConfig                          => getUserConfig(sender, c.credentials, c.path)
    case c: SetUserConfig                          => setUserConfig(sender, c.credentials, c.path, c.content)
    case c: PromoteAnonymousUserConfig             => promoteUserConfig(sender, c.credentials, c.sessionId)
    case c: DeleteUserConfig                       => deleteUserConfig(sender, c.credentials, c.path)

    // Shutdown is handled by the mixed-in ShutdownHandler.
    case Shutdown           => handleShutdown()

    // These write requests only log their type; the caller gets no reply.
    case x: AddUser                                => unsupported(x)
    case x: PutUser                                => unsupported(x)
    case x: DeleteUser                             => unsupported(x)
    case x: PutGroup                               => unsupported(x)
    case x: DeleteGroup                            => unsupported(x)
    case x: SetGroupAccess                         => unsupported(x)
    case x: BulkEnable                             => unsupported(x)
    case x: ChangeUserPassword                     => unsupported(x)
    case x: ChangeUserEMail                        => unsupported(x)
    case x: ResetUserPassword                      => unsupported(x)

    // forward keeps the original sender, so the child answers the caller directly.
    case other => baseUserGroupDomain forward other
  }
}
