package com.alvator.arch.security

import javax.security.auth.Subject

import com.alvator.arch.{Credentials, Domain, Token}
import SecurityHelper.principals

/**
 * The credentials that the current thread runs with, set for a block by withCredentials. A plain
 * ThreadLocal, so threads started in the block do not inherit them.
 */
object Authentication {
  private val current = new ThreadLocal[Credentials]

  def withCredentials[T](creds: Credentials)(block: => T): T = {
    val outer = current.get
    current.set(creds)
    try block finally current.set(outer)
  }

  def isAuthenticated: Boolean = current.get != null

  /** Throws when the thread runs without credentials. */
  def credentials: Credentials =
    Option(current.get).getOrElse(throw new IllegalStateException("Not authenticated"))

  def token: Token = credentials.token
  def domain: Domain = credentials.token.domain
  def username: String = credentials.username

  /** The credentials a signed-in subject carries; it must hold a TokenPrincipal. */
  def getCredentials(subject: Subject): Credentials = {
    val token = principals(subject, classOf[TokenPrincipal]).headOption.map(_.token)
      .getOrElse(throw new IllegalArgumentException("Subject has no token"))
    Credentials(token,
                principals(subject, classOf[UserPrincipal]).headOption.map(_.name).getOrElse(SecurityHelper.AnonymousUser),
                principals(subject, classOf[GroupPrincipal]).map(_.name).toSet,
                principals(subject, classOf[AdminPrincipal]).nonEmpty,
                SecurityHelper.isAnon(subject))
  }

  /** A subject that names its user and domain and holds a token. */
  def isValidSubject(subject: Subject): Boolean =
    subject != null && principals(subject, classOf[UserPrincipal]).nonEmpty &&
      principals(subject, classOf[DomainPrincipal]).nonEmpty && principals(subject, classOf[TokenPrincipal]).nonEmpty
}

/** Mixed in by what runs for a signed-in request: the current domain and whether there is one. */
trait AuthenticationInfo {
  def domain: Domain = Authentication.domain
  def isAuthenticated: Boolean = Authentication.isAuthenticated
}
