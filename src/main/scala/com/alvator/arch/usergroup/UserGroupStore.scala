/*
 * Keeps users, groups and user-group memberships in memory, keyed by name, and builds API User and
 * Group views by joining each record with the memberships that name it. Bulk setters replace one
 * whole collection, single adds overwrite by name, and removing a user or group also drops its
 * memberships. Memberships are plain name pairs and are stored whether or not the named user or
 * group exists. disableUsersByAccess saves each newly disabled user through the given domain
 * before updating the in-memory copy.
 */
package com.alvator.arch.usergroup
import org.joda.time._

import scala.collection.mutable

import com.alvator.api.UserGroupAPI._
import com.alvator.arch._
import com.alvator.arch.usergroup.UserGroupStore._

object UserGroupStore {

  /**
   * User information held by store
   */
  case class UserInfo(val name : String,
                      val password : EncryptedString,
                      val admin : Boolean,
                      val enabled : Boolean,
                      val changePassword : Boolean = false,
                      val changed : Long = System.currentTimeMillis(),
                      val email : String = "",
                      val previousPasswords : List[EncryptedString] = Nil,
                      val loginInfo : Option[LoginInfo] = None,
                      val extraFields : Option[Map[String, String]] = None)

  /**
   * Sets the changed time to now; login info and previous passwords start empty.
   */
  def buildNewUserInfo(u : User, password : EncryptedString) : UserInfo =
    UserInfo(u.name, password, u.admin, u.enabled,
             u.changePassword, System.currentTimeMillis(), u.email, extraFields = u.extraFields)

  case class LoginInfo(val lastLogin : Long,
                       val failedLogins : Int)

  /**
   * Group information held by store
   */
  case class GroupInfo(val name : String)

  /**
   * Association between a user and group
   */
  case class MemberInfo(val user : String, val group : String)
}

/**
 * An in-memory store for user groups that supports queries.
 */
class UserGroupStore extends LoggingHelper2 {
  
  private val users = new mutable.HashMap[String, UserInfo]()
  private val groups = new mutable.HashMap[String, GroupInfo]()
  /**
   * A set of pairs, so adding the same user and group twice keeps one entry.
   */
  private val members = new mutable.HashSet[MemberInfo]()
  
  /**
   * Replaces every user but leaves memberships as they are.
   */
  def setUsers(us : Seq[UserInfo]) {
    users.clear
    us.foreach(addUserInfo)
  }
  
  def setGroups(gs : Seq[GroupInfo]) {
    groups.clear
    gs.foreach(addGroupInfo)
  }
  
  def setMembers(ms : Seq[MemberInfo]) {
    members.clear
    ms.foreach(addMemberInfo)
  }
  
  /**
   * A record with an existing name replaces the old one.
   */
  def addUserInfo(u : UserInfo) = users += (u.name -> u)
  
  def removeUserInfo(un : String) {
    users.remove(un)
    members.retain(_.user != un)
  }
  
  def addGroupInfo(g : GroupInfo) = groups += (g.name -> g)
  
  def removeGroupInfo(gn : String) {
    groups.remove(gn)
    members.retain(_.group != gn)
  }
  
  def addMemberInfo(m : MemberInfo) = members += m
  
  /**
   * Replaces all of the user's memberships; an empty set removes them all.
   */
  def setUserMembership(un : String, groups : Set[String]) = {
    members.retain(_.user != un)
    members ++= groups.map(g => MemberInfo(un, g))
  }
  
  def setGroupMembership(gn : String, users : Set[String]) = {
    members.retain(_.group != gn)
    members ++= users.map(u => MemberInfo(u, gn))
  }
  
  def getUserNames() = users.keySet.toSet
  
  def getUsers() = users.keySet.flatMap(getUser(_)).toSet
  
  def getGroupNames() = groups.keySet.toSet
  
  def getGroups() = groups.keySet.flatMap(getGroup(_)).toSet
  
  def getUserInfo(un : String) : Option[UserInfo] = users.get(un)

  def getUser(un : String) : Option[User] = 
    // The group set is built by scanning every membership.
    users.get(un).map(asUser(_, members.filter(_.user == un).map(_.group).toSet))
  
  def getGroup(gn : String) : Option[Group] = 
    groups.get(gn).map(asGroup(_, members.filter(_.group == gn).map(_.user).toSet))

  /**
   * Cutoff is local midnight today minus noAccessDays. With 30, an enabled user whose last login
   * is before midnight 30 days ago is disabled; a user with no login info is judged by the changed
   * time instead. Returns the disabled names.
   */
  def disableUsersByAccess(ugd:UserGroupDomain,noAccessDays : Int) : Set[String] = {

    val today = new DateMidnight
    val cutoffDate = today minusDays noAccessDays
    log.info(s"Disable users by access. Cutoff date: $cutoffDate")
    val cutoff = cutoffDate.toDate.getTime
    val changes = users.flatMap { case (userName, user) =>
      val lastLogin = user.loginInfo match {
        case Some(info) => info.lastLogin
        case None => user.changed
      }
      if ((lastLogin < cutoff) && user.enabled) {
        log.info(s"Disabling ${user.name} last login = ${new DateTime(lastLogin)}")
        Some(user.copy(enabled = false))
      } else None
    }.toList

    val usersAffected = changes.map(_.name).toSet
    log.info(s"Disabling users by access, cutoff: $cutoffDate users: $usersAffected")

    // All saves run before any in-memory update, so if a save throws, no record in memory has
    // changed.
    changes.foreach(ugd.saveUser(_))
    changes.foreach(addUserInfo(_))
    usersAffected
  }

  def getMemberInfo() : Set[MemberInfo] = members.toSet
  
  /**
   * Expand any patterns in group membership
   */
  def getUserGroups(username : String) : Set[String] = {
    val allNames = groups.keySet
    val baseGroups = members.filter(_.user == username).map(_.group).toSet
    baseGroups.flatMap { g =>
      if (g.endsWith("*")) {
        val prefix = g.substring(0, g.length - 1)
        allNames.filter(_.startsWith(prefix))
      } else Set(g)
    }
  }

  def asUser(info : UserInfo, groups : Set[String]) = User(
    info.name, info.admin, info.enabled, info.changePassword, groups, info.email, info.extraFields
  )

  def asGroup(info : GroupInfo, users : Set[String]) : Group = Group(info.name, users)
}
