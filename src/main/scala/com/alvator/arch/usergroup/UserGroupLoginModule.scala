/*
 * Authenticates a user by asking the user group actor for the user's domain to check the password
 * and blocking until it answers. A successful reply fills the inherited principals collection with
 * user and domain principals, optional admin and change-password principals, and one principal per
 * group. Principals are cleared first, so a failed attempt leaves none from an earlier call.
 */
package com.alvator.arch.usergroup

import akka.actor.ActorSystem
import com.alvator.arch.security._
import com.alvator.api.{UserGroupAPI, UserGroupSettings, VivaceSettings}
import com.alvator.api.VivaceSettings.DefaultTimeout
import com.alvator.arch._
import com.alvator.ask._
import com.alvator.identity._

class UserGroupLoginModule extends V2LoginModule with LoggingHelper2 {
  val system: ActorSystem = Elixir.get(classOf[ActorSystem])

  implicit val exeCxt = system.dispatcher

  override def verify(userName: String, pass: Array[Char]): Boolean = {
    principals.clear()

    val (domain, name) = Domain.splitDomainAndUserName(userName)

    log.info("userName: " + userName)

    val ugd = UserGroupSettings.getUserGroupClient(domain)
    // blocks until the user group actor answers the login request
    val reply = VivaceSettings.waitFor(ugd ? new UserGroupAPI.Login(name, new String(pass)))

    reply match {
      case ok: UserGroupAPI.LoginOk =>
        principals += new UserPrincipal(ok.username)
        principals += new DomainPrincipal(domain.name)
        if (ok.isAdmin) principals += new AdminPrincipal
        if (ok.changePassword) principals += new ChangePasswordPrincipal

        for (group <- ok.groups) principals += new GroupPrincipal(group)
        true
      // Any reply other than LoginOk or LoginFailed matches neither case and throws a MatchError.
      case no: UserGroupAPI.LoginFailed =>
        log.info(s"$userName login failed: ${no.reason}")
        false
    }
  }
}
