/*
 * Fetches user and group names from the remote user-group service as JSON. Any request failure is
 * logged and gives an empty list.
 */
package com.alvator.arch

import org.json4s.DefaultFormats

import com.alvator.api.UserGroupAPI._
import com.alvator.http.client._

object RemoteUserGroupUtil extends LoggingHelper {
  implicit val jsonFormats = DefaultFormats
      
  def getUserNames(connInfo: RemoteConnectionInfo): List[String] = {
    val url = connInfo.buildUrl(connInfo.urlUserGroupDBPath / "user")
    // The response body is decoded as a JSON list of User objects, and only each name is kept.
    Http(GET(url), asJsonObject[List[User]]) match {
      case Left(msg)  ⇒ msg.log(this); Nil
      case Right(list) ⇒ list.map(_.name)
    }
  }
  
  def getGroupNames(connInfo: RemoteConnectionInfo): List[String] = {
    val url = connInfo.buildUrl(connInfo.urlUserGroupDBPath / "group")
    Http(GET(url), asJsonObject[List[Group]]) match {
      case Left(msg)  ⇒ msg.log(this); Nil
      case Right(list) ⇒ list.map(_.name)
    }
  }
}
