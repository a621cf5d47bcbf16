/*
 * Lets an admin replace a user's password with a random one, returning the plain new password and
 * the user's email to the caller. Non-admins get a 403 response exception before any lookup.
 */
package com.alvator
package arch
package usergroup
package action

import api.AuditAPI._
import api.UserGroupAPI._
import http.server._

class ResetUserPassword(ugdomain: UserGroupDomain, credentials: Credentials, username: String)
    extends ActionHelper {
  
  def run(): ResetUserPasswordResponse = {
    if (!credentials.isAdmin)
      throw new ExceptionResponse(403)
    
    ugdomain.ugstore.getUserInfo(username) match {
      case Some(user) =>
        // An email that is empty or only whitespace fails the reset and leaves the password
        // unchanged.
        if (user.email.trim.length == 0) {
          val action = Failure(username, "reset password", "no email")
          Audit.record(UserCAM(credentials, action))
          ResetUserPasswordFailed(username, s"Reset password $username email not found")
        } else {
          val newpass = UserGroupManagement.buildRandomPassword()
          val encrypted = UserGroupManagement.encrypt(username, newpass)
          
          Audit.record(UserCAM(credentials, Success(username, "reset password", "")))
          
          val newUser = userWithPassword(user, encrypted, false)
          ugdomain.ugstore.addUserInfo(newUser)
          ugdomain.saveUser(newUser)
          // The plain password exists only in this response; the saved record holds the encrypted
          // form.
          ResetUserPasswordOk(username, newUser.email, newpass)
        }
      case None =>
        val action = Failure(username, "reset password", "unknown user")
        Audit.record(UserCAM(credentials, action))
        ResetUserPasswordFailed(username, s"Reset password $username not found")
    }
  }
}
