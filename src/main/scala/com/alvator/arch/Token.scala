package com.alvator.arch

/** A session token: the domain it belongs to and its value; written as "domain:value". */
case class Token(domain: Domain, value: String) {
  override def toString: String = domain.name + ":" + value
}

object Token {
  def apply(token: String): Token = {
    val (d, v) = token.sliceAtFirst(':')
    Token(Domain(d), v)
  }
}
