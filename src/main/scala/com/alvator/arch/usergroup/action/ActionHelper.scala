/*
 * Gives the user actions a shared audit message builder for the user component and a way to
 * replace a password while keeping the old one.
 */
package com.alvator
package arch
package usergroup
package action

import api.AuditAPI._
import api.UserGroupAPI._

trait ActionHelper {
  import UserGroupStore.UserInfo
  
  val UserCAM = ComponentAuditMessage(Component("UserGroup", "User"))

  // Keeps the replaced password in the history, limited to the last 5
  protected def userWithPassword(u: UserInfo, newPass: EncryptedString, changePassword: Boolean): UserInfo = {
    val now = System.currentTimeMillis()
    // The current password goes in front before trimming, so with current p and history
    // [a,b,c,d,e] the new history is [p,a,b,c,d].
    val oldPasses = (u.password :: u.previousPasswords).take(5)
    u.copy(password = newPass, changePassword = changePassword, changed = now,
      previousPasswords = oldPasses)
  }
}
