/*
 * Keeps one UserGroupUtil per Domain, built on demand by the Factory that Elixir provides. The
 * trait lists the user, group, password and permission operations that these instances offer.
 */
package com.alvator.arch

import com.alvator.api.UserGroupAPI._
import com.alvator.arch.security.Authentication

import java.util.concurrent.ConcurrentHashMap
import scala.collection.JavaConverters._

object UserGroupUtil {
  trait Factory {
    def buildUserGroupUtil(domain: Domain): UserGroupUtil
  }
  
  /**
   * A concurrent map shared by every caller, which caches the instance for each domain.
   */
  private val map = new ConcurrentHashMap[Domain, UserGroupUtil]().asScala
  
  /**
   * Uses the domain of the current Authentication.
   */
  def getInstance(): UserGroupUtil = getInstance(Authentication.domain)
  
  def getInstance(domain: Domain): UserGroupUtil = 
    // buildInstance is passed by name, so it runs only when the domain has no cached entry.
    map.getOrElseUpdate(domain, buildInstance(domain))

  private def buildInstance(domain: Domain): UserGroupUtil =
    Elixir.get(classOf[Factory]).buildUserGroupUtil(domain)
}

trait UserGroupUtil {
  def getPasswordPolicy(): PasswordPolicy
  def changeUserPassword(username: String, oldPass: String, newPass: String): LogMessage
  def resetUserPassword(username: String): Either[LogMessage, String]
  def changeUserEMail(username: String, oldPass: String, newEMail: String): LogMessage
  def getUserNames(): Set[String]
  def getUser(username: String): Option[User]
  def getUsers(): Set[User]
  def getUserGroups(username: String): Set[String]
  def getGroupNames(): Set[String]
  def getGroups(): Set[Group]
  def allowFunction(fn: String): Boolean
}
