package com.alvator.arch

/** Who a request runs as: the session token and what the sign-in found for the user. */
case class Credentials(token: Token, username: String, groups: Set[String], isAdmin: Boolean, isAnon: Boolean)
