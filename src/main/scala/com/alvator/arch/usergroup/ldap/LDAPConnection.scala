/*
 * Reads users and groups from an LDAP directory through three search requests and checks passwords
 * by binding as the user. The factory loads the users, groups and admin-groups requests from JSON
 * under the module config and passes them to DefaultLDAPConnection. That connection opens one
 * admin context when it is built and reads the admin group names once. Every other lookup runs its
 * search again on each call.
 */
package com.alvator.arch.usergroup.ldap

import javax.naming.ldap._

import com.alvator.api.UserGroupAPI._
import com.alvator.arch.usergroup.ldap.LDAP._
import com.alvator.arch.usergroup.ldap.LDAPUserGroupDomain.ModuleConfig

class DefaultLDAPConnectionFactory extends LDAPConnectionFactory {
  def getInstance(loader: JsonLoader, config: LDAPConfig): LDAPConnection = {
    val users = loader.loadJson[SearchRequest](ModuleConfig / "users")
    val groups = loader.loadJson[SearchRequest](ModuleConfig / "groups")
    val adminGroups = loader.loadJson[SearchRequest](ModuleConfig / "adminGroups")
    new DefaultLDAPConnection(config, users, groups, adminGroups)
  }
}

class DefaultLDAPConnection (config: LDAPConfig, usersRequest: SearchRequest, groupsRequest: SearchRequest,
                             adminGroupsRequest: SearchRequest) extends LDAPConnection {
  /**
   * On any exception the error is logged and None is kept, so later lookups return empty sets and
   * maps instead of throwing.
   */
  val adminContext: Option[InitialLdapContext] = try {
    Some(LDAPConfig.context(config))
  } catch {
    case ex: Exception =>
      log.error(s"No connection to LDAP possible: $ex", ex)
      None
  }

  /**
   * Must stay after adminContext, because vals initialise in order and loadAdminGroups reads it.
   * It is computed only once, so directory changes need a new connection.
   */
  val AdminGroups: Set[String] = loadAdminGroups()

  def userExists(name: String): Boolean =
    loadUserNames().contains(name)

  def getUser(name: String): User = {
    // The user is in every group whose value list contains the name, and is admin when any of
    // those groups is also in AdminGroups.
    val gs = loadGroups().filter(_._2.contains(name)).keySet
    User(name, admin = gs.intersect(AdminGroups).nonEmpty, enabled = true, changePassword = false, gs, "")
  }

  def getUsers(): Set[User] = {
    // Groups are fetched once and reused for each user rather than searched per user.
    val allGroups = loadGroups()
    loadUserNames().map { name =>
        val gs = allGroups.filter(_._2.contains(name)).keySet
        User(name, admin = gs.intersect(AdminGroups).nonEmpty, enabled = true, changePassword = false, gs, "")
      }
  }

  def getUserNames(): UserNames =
    UserNames(loadUserNames())

  def getGroup(name: String): Group = {
    // An unknown group gives a group with no members.
    val users = loadGroups().get(name).getOrElse(Nil)
    Group(name, users.toSet)
  }

  def getGroupNames(): GroupNames =
    GroupNames(loadGroups().keySet)

  def getGroups(): Set[Group] =
    loadGroups().map {
      case (name, users) => Group(name, users.toSet)
    }.toSet

  // Builds the user's DN from the users search base, binds with the given password and
  // checks that the user's own entry can be found.
  def isValid(user: String, password: String): Boolean = {
    // Null or empty passwords are rejected without contacting the server.
    if (password == null || password.isEmpty) return false
    val attr = usersRequest.returnAttr
    val dn = Id(IdPart(attr, user) :: Id.parse(usersRequest.name).parts.reverse).toString
    try {
      val userContext = LDAPConfig.context(config, Some(dn), Some(password))
      val query = SearchRequest(dn, SubtreeSearchMode, None, attr, Focus(Some(attr), None))
      // The user context is closed whether the search succeeds or throws. Any failure, including a
      // refused bind, yields false.
      try search(userContext, query).items.nonEmpty finally userContext.close()
    } catch {
      case _: Exception => false
    }
  }

  private def loadUserNames(): Set[String] = {
    adminContext.map(adminContext => search(adminContext, usersRequest).items.map(_.name).toSet)
      .getOrElse(Set.empty)
  }

  private def loadGroups(): Map[String, List[String]] = {
    // Keys are entry names and values are the entry's values. Where two entries share a name,
    // toMap keeps the later one.
    adminContext.map(adminContext => search(adminContext, groupsRequest).items.map(i => i.name -> i.values).toMap)
      .getOrElse(Map())
  }

  private def loadAdminGroups(): Set[String] = {
    adminContext.map(adminContext => search(adminContext, adminGroupsRequest).items.map(_.name).toSet)
      .getOrElse(Set())
  }
}

trait LDAPConnection {
  def userExists(name: String): Boolean

  def getUser(name: String): User

  def getUsers(): Set[User]

  def getUserNames(): UserNames

  def getGroup(name: String): Group

  def getGroupNames(): GroupNames

  def getGroups(): Set[Group]

  def isValid(name: String, password: String): Boolean
}

trait LDAPConnectionFactory {
  def getInstance(loader: JsonLoader, config: LDAPConfig): LDAPConnection
}
