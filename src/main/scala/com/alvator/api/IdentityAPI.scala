package com.alvator.api

import com.alvator.arch.{Credentials, Domain, Path, Token}
import com.alvator.ask.Replyable

/** The messages of the identity module (IdentityModule) and its per-domain IdentityDomain. */
object IdentityAPI {
  val StartDomain = UserGroupAPI.StartDomain
  type StartDomain = UserGroupAPI.StartDomain

  /** The store node naming the JAAS realm of a domain, and the realm used when it is absent. */
  val RealmPath = Path("/module/identity/realm")
  val DefaultRealm = "elixir"

  /** Where sessions are kept in the store: one node per token, and one per anonymous visitor. */
  val SessionPath = Path("/session")
  val AnonymousSessionPath = Path("/anonymous-session")

  /** Signs in through the realm; answered with the new session's credentials. */
  case class Login(domain: Domain, username: String, password: String) extends Replyable[Credentials]
  case class Logout(token: Token)
  case class GetAdminCredentials(domain: Domain, requester: String) extends Replyable[Credentials]
  /** A session for username, opened on behalf of requester. */
  case class Impersonate(domain: Domain, requester: String, username: String) extends Replyable[Credentials]
  /** Removes the sessions not used for timeSecs; answered with how many were removed. */
  case class CleanSessions(credentials: Credentials, timeSecs: Int) extends Replyable[CleanedCount]
  case class CleanedCount(count: Int)
}
