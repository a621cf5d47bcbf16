package com.alvator.arch

import javax.security.auth.Subject

import com.alvator.api.VivaceSettings.getVivaceClient
import com.alvator.arch.security.CredentialsUtil

/** The sessions and the store of one domain, for code that runs outside its actors. */
class TokenHelper(val domain: Domain) {
  def dk(): DomainKeeper = new DomainKeeper(domain)

  def addToken(subject: Subject): Token = CredentialsUtil.addToken(subject, domain)

  def registerToken(subject: Subject): Credentials = CredentialsUtil.registerToken(getVivaceClient(domain), subject)

  def removeToken(token: Token): Unit = CredentialsUtil.removeToken(getVivaceClient(domain), token)
}

object TokenHelper {
  /** An Authorization header holds the bare token "domain:value", as Proxy sends it. */
  val TokenPrefix = ""

  def forDomain(domain: Domain): TokenHelper = new TokenHelper(domain)
}
