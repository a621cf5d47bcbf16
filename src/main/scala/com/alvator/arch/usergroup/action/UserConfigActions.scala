/*
 * Stores per-user configuration blobs in a remote data tree, using a client chosen by the
 * credential token's domain. Each short config path is resolved under a per-user base, with
 * anonymous and named users on separate branches. Reads block for the reply and fall back to a
 * shared defaults tree when the user has no value. Writes and deletes are sent without waiting for
 * a reply. Promotion copies an anonymous session's config subtree into the named user's subtree.
 */
package com.alvator.arch.usergroup.action

import akka.util.CompactByteString

import com.alvator.api.UserGroupAPI.UserConfig
import com.alvator.api.VivaceAPI._
import com.alvator.api.VivaceSettings
import com.alvator.api.VivaceSettings.DefaultTimeout
import com.alvator.arch._
import com.alvator.arch.LogMessage.{Error, None => NoLogMsg}
import com.alvator.arch.usergroup.UserGroupDomain
import com.alvator.ask._

object UserConfigActions extends LoggingHelper2 {

  val AnonBase = Path("/module/usergroupdb/anon")
  val UserBase = Path("/module/usergroupdb/user")

  /**
   * A user's base path is the anon or user branch, chosen by the isAnon flag, followed by the
   * username.
   */
  def basePath(creds: Credentials) =
    if (creds.isAnon) AnonBase / creds.username else UserBase / creds.username

  def defaultPath = Path("/module/usergroupdb/user-config-defaults")

  def getUserConfig(ugdomain: UserGroupDomain, credentials: Credentials, shortPath: Path): UserConfig = {
    implicit val exeCxt = ugdomain.context.dispatcher

    // An empty short path returns a config with no data and makes no remote call.
    if (shortPath.isEmpty) UserConfig(credentials.username, shortPath, None)
    else {
      val vivace = VivaceSettings.getVivaceClient(credentials.token.domain)
      val fullPath = basePath(credentials) / shortPath
      val reply = VivaceSettings waitFor vivace.?[GetDataResponse](GetData(fullPath))
      reply.optData match {
        case Some(nd) => UserConfig(credentials.username, shortPath, Some(nd.data))
        // For example, a named user "bob" reading "theme" first tries
        // /module/usergroupdb/user/bob/theme, then /module/usergroupdb/user-config-defaults/theme.
        case None => getDefaultConfig(ugdomain, credentials, shortPath)
      }
    }
  }

  def getDefaultConfig(ugdomain: UserGroupDomain, credentials: Credentials, shortPath: Path): UserConfig = {
    implicit val exeCxt = ugdomain.context.dispatcher

    if (shortPath.isEmpty) UserConfig(credentials.username, shortPath, None)
    else {
      val vivace = VivaceSettings.getVivaceClient(credentials.token.domain)
      val fullPath = defaultPath / shortPath
      val reply = VivaceSettings waitFor vivace.?[GetDataResponse](GetData(fullPath))
      // A missing default leaves the data as None rather than raising an error.
      UserConfig(credentials.username, shortPath, reply.optData.map(nd => nd.data))
    }
  }

  def setUserConfig(ugdomain: UserGroupDomain, credentials: Credentials, shortPath: Path,
                    data: CompactByteString): LogMessage = {
    implicit val exeCxt = ugdomain.context.dispatcher

    if (shortPath.isEmpty) Error("Cannot set empty config path")
    else {
      val vivace = VivaceSettings.getVivaceClient(credentials.token.domain)
      val fullPath = basePath(credentials) / shortPath
      // This is sent without waiting for a reply, so NoLogMsg means only that the request was
      // dispatched, not that it was stored.
      vivace ! CreateIfNotExists(fullPath, Some(data))
      NoLogMsg
    }
  }

  def deleteUserConfig(ugdomain: UserGroupDomain, credentials: Credentials, shortPath: Path): LogMessage = {
    implicit val exeCxt = ugdomain.context.dispatcher

    if (shortPath.isEmpty) Error("Cannot delete empty config path")
    else {
      val vivace = VivaceSettings.getVivaceClient(credentials.token.domain)
      val fullPath = basePath(credentials) / shortPath
      vivace ! Delete(fullPath)
      NoLogMsg
    }
  }

  def promoteAnonymousUserConfig(ugdomain: UserGroupDomain, credentials: Credentials, sessionId: String): LogMessage = {
    log.info(s"Promoting $sessionId to ${credentials.username}")
    // The session id stands in as an anonymous username, so the source is that session's subtree
    // on the anon branch.
    val source = basePath(credentials.copy(username = sessionId, isAnon = true))
    val destination = basePath(credentials)
    val vivace = VivaceSettings.getVivaceClient(credentials.token.domain)
    implicit val exeCxt = ugdomain.context.dispatcher

    val items = VivaceSettings waitFor vivace.?[NodeChildren](GetDescendents(source))
    // copy every descendant except the source root itself, keeping its path relative to the source
    items.children foreach { item =>
      if (items.path != item.path) {
        // Stripping the source's leading parts keeps the item's relative path, so a node at
        // source/theme lands at destination/theme.
        val destPath = destination / item.path.descend(source.parts.length)
        log.debug(s"Promoting item ${item.path} to $destPath")
        vivace ! CreateIfNotExists(destPath, Some(item.data))
      }
    }

    NoLogMsg
  }
}
