/*
 * Changes a user's password on one of two paths, chosen by the caller's admin flag. The admin path
 * sets the new password without the old one and without the password policy. The end-user path
 * requires the caller to be the named user, checks the old password, then runs the policy, which
 * yields the encrypted password on success. On success, both paths audit the change, push the old
 * password into the history, set the changePassword flag to false, and update the store before
 * saving.
 */
package com.alvator
package arch
package usergroup
package action

import api.AuditAPI._

class ChangeUserPassword(ugdomain: UserGroupDomain, credentials: Credentials, username: String,
    oldPass: String, newPass: String) extends ActionHelper with LoggingHelper2 {
  
  def run(): LogMessage = {
    if (credentials.isAdmin)
      runAdmin()
    else
      runEndUser()
  }
  
  def runAdmin(): LogMessage = {
    ugdomain.ugstore.getUserInfo(username) match {
      case Some(user) =>
        val encrypted = UserGroupManagement.encrypt(username, newPass)
        
        Audit.record(UserCAM(credentials, Success(username, "change password", "")))
        
        // The false argument is stored as the record's changePassword flag.
        val newUser = userWithPassword(user, encrypted, false)
        ugdomain.ugstore.addUserInfo(newUser)
        ugdomain.saveUser(newUser)
        LogMessage.None
      case None =>
        val action = Failure(username, "change password", "user not found")
        Audit.record(UserCAM(credentials, action))
        LogMessage.Error(s"User $username not found")
    }
  }
  
  def runEndUser(): LogMessage = {
    // Only this path turns an unexpected exception into an error message; exceptions in runAdmin
    // propagate to the caller.
    try {
      if (credentials.username != username) {
        val action = Failure(username, "change password", "wrong user")
        Audit.record(UserCAM(credentials, action))
        return LogMessage.Error("Unable to change another user's password")
      }
      
      val policy = ugdomain.passwordPolicy
    
      ugdomain.ugstore.getUserInfo(username) match {
        case Some(user) =>
          val encOldPass = UserGroupManagement.encryptToMatch(user.password, username, oldPass)
          if (encOldPass != user.password) {
            Audit.record(UserCAM(credentials, Failure(username, "change password", "wrong old password")))
            return LogMessage.Error(s"Attempt to change password for $username with wrong password")
          }
          
          // Right carries the already encrypted new password; Left carries an error code that is
          // both audited and returned, and the record is then left unchanged.
          PasswordValidator.check(policy, Some(user), username, newPass) match {
            case Right(encrypted) =>
              Audit.record(UserCAM(credentials, Success(username, "change password", "")))
              
              val newUser = userWithPassword(user, encrypted, false)
              ugdomain.ugstore.addUserInfo(newUser)
              ugdomain.saveUser(newUser)
                  
              LogMessage.None
            case Left(errorCode) =>
              Audit.record(UserCAM(credentials, Failure(username, "change password", s"password policy $errorCode")))
              
              LogMessage.Error(s"Password policy error: $errorCode")
          }
        case None =>
          Audit.record(UserCAM(credentials, Failure(username, "change password", "user not found")))
          
          LogMessage.Error(s"User $username not found")
      }
    } catch {
      case e: Exception =>
        log.error(s"Unexpected exception: $e", e)
        LogMessage.Error(e.getMessage)
    }
  }
}
