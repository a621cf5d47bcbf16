/*
 * Runs a function as a named user without a login by building a Subject from user and domain
 * principals and registering a base token for it. Unless that subject is anonymous, the user's
 * groups are added from the identity server. The function then runs under credentials from a
 * second registered token, which is removed afterwards.
 */
package com.alvator.arch

import scala.collection.JavaConversions._

import java.security.Principal
import java.util.{Collections, HashSet}

import javax.security.auth.Subject

object Impersonation extends security.AuthenticationInfo with LoggingHelper {
	import security._
	
	def runAs[T](username: String)(fn: (Subject) => T): T = {
		val tokenHelper = TokenHelper.forDomain(domain)
		val emptySet = Collections.emptySet[Principal]
		val principals = new HashSet[Principal]()
		principals.add(UserPrincipal(username))
		principals.add(DomainPrincipal(domain.name))
		val baseSubject = new Subject(false, principals, emptySet, emptySet)
		val baseToken = tokenHelper.addToken(baseSubject)
		tokenHelper.registerToken(baseSubject)
		principals ++= baseSubject.getPrincipals(classOf[TokenPrincipal])
		
		if (!SecurityHelper.isAnon(baseSubject)) {
			// If the lookup throws, lookup is None and the foreach below does nothing, so the
			// session proceeds with no groups and no enabled check.
			val lookup = try {
				Some(UserGroupUtil.getInstance(domain).getUser(username))
			} catch {
				case ex: Exception => 
					info("Can't connect to identity server, proceeding with user session with no groups")
					None
			}
			lookup.foreach {
				case Some(u) if u.enabled =>
					for (g <- u.groups) {
						principals.add(GroupPrincipal(g))
					}
				// A missing or disabled user drops the base token and fails.
				case _ =>
					tokenHelper.removeToken(baseToken)
					throw new IllegalArgumentException("Unknown user: " + username)
			}
		}
		val subject = new Subject(false, principals, emptySet, emptySet)
		val creds = tokenHelper.registerToken(subject)
		try {
			Authentication.withCredentials(creds) {
				fn(subject)
			}
		} finally {
			// Runs even when fn throws.
			tokenHelper.removeToken(creds.token)
		}
	}
}
