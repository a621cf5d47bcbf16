/*
 * Changes a user's email address after checking who asks: an admin may change any existing user's
 * address, while anyone else may change only their own and must give their current password. Each
 * outcome, refused or done, is audited, and the updated record is put into the store and then
 * saved.
 */
package com.alvator
package arch
package usergroup
package action

import api.AuditAPI._

class ChangeUserEMail(ugdomain: UserGroupDomain, credentials: Credentials, username: String,
    oldPass: String, newEMail: String) extends ActionHelper {
  
  def run(): LogMessage = {
    // A non-admin naming another username is refused here, before any lookup.
    if (!credentials.isAdmin && credentials.username != username) {
      val action = Failure(username, "change email", s"$newEMail (wrong user)")
      Audit.record(UserCAM(credentials, action))
      return LogMessage.Error("Unable to change another user's email address")
    }
    
    ugdomain.ugstore.getUserInfo(username) match {
      // Admins skip the password check entirely.
      case Some(user) if credentials.isAdmin =>
        Audit.record(UserCAM(credentials, Success(username, "change email", newEMail)))
        val newUser = user.copy(email = newEMail)
        ugdomain.ugstore.addUserInfo(newUser)
        ugdomain.saveUser(newUser)
        LogMessage.None
      case Some(user) =>
        // Encrypts the given password against the stored one so the two can be compared directly;
        // any difference means a wrong password.
        val encOldPass = UserGroupManagement.encryptToMatch(user.password, username, oldPass)
        if (encOldPass != user.password) {
          val action = Failure(username, "change email", s"$newEMail (wrong password)")
          Audit.record(UserCAM(credentials, action))
          LogMessage.Error(s"Attempt to change data for $username with wrong password")
        } else {
          Audit.record(UserCAM(credentials, Success(username, "change email", newEMail)))
          val newUser = user.copy(email = newEMail)
          ugdomain.ugstore.addUserInfo(newUser)
          ugdomain.saveUser(newUser)
          LogMessage.None
        }
      case None =>
        val action = Failure(username, "change email", "user not found")
        Audit.record(UserCAM(credentials, action))
        LogMessage.Error(s"Change email $username not found")
    }
  }
}
