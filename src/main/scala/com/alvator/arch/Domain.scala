package com.alvator.arch

/** A tenant of the server; every module keeps one child per domain. */
case class Domain(name: String)

object Domain {
  /** "domain:user" -> (Domain(domain), user) */
  def splitDomainAndUserName(userName: String): (Domain, String) = {
    val (d, u) = userName.sliceAtFirst(':')
    (Domain(d.trim), u.trim)
  }
}
