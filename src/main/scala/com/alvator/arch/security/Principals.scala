/*
 * JAAS principals kept in a Subject, and lookups over them; each getName gives the principal's
 * text, and the token principal gives "domain:value".
 */
package com.alvator.arch.security

import java.security.Principal
import javax.security.auth.Subject

import scala.collection.JavaConverters._

import com.alvator.arch.Token

// The principals that a JAAS sign-in puts in the Subject.
case class UserPrincipal(name: String) extends Principal { def getName: String = name }
case class DomainPrincipal(name: String) extends Principal { def getName: String = name }
case class GroupPrincipal(name: String) extends Principal { def getName: String = name }
case class AdminPrincipal() extends Principal { def getName: String = "admin" }
case class ChangePasswordPrincipal() extends Principal { def getName: String = "change-password" }
case class TokenPrincipal(token: Token) extends Principal { def getName: String = token.toString }

object SecurityHelper {
  val AnonymousUser = "anonymous"

  /**
   * All principals of the subject that are of the given class, as a list.
   */
  def principals[P <: Principal](subject: Subject, cls: Class[P]): List[P] =
    subject.getPrincipals(cls).asScala.toList

  /** A subject without a named user is anonymous. */
  def isAnon(subject: Subject): Boolean =
    // forall is true for an empty list, so a subject with no UserPrincipal counts as anonymous, as
    // does one whose only users are named "anonymous".
    principals(subject, classOf[UserPrincipal]).forall(_.name == AnonymousUser)
}
