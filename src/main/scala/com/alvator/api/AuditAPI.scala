package com.alvator.api

import com.alvator.arch.{Credentials, Domain}

/** The messages of the audit module (AuditModule), which writes each to the Audit log. */
object AuditAPI {

  /** The module and the component within it that did the action. */
  case class Component(module: String, component: String)

  /** What was done: to which object, the verb, and any detail. */
  sealed trait Action { def obj: String; def verb: String; def info: String }
  case class Success(obj: String, verb: String, info: String) extends Action
  case class Failure(obj: String, verb: String, info: String) extends Action

  case class AuditMessage(domain: String, user: String, component: Component, action: Action)

  /** Builds the audit messages of one component. */
  case class ComponentAuditMessage(component: Component) {
    def apply(domain: Domain, user: String, action: Action): AuditMessage =
      AuditMessage(domain.name, user, component, action)

    def apply(credentials: Credentials, action: Action): AuditMessage =
      apply(credentials.token.domain, credentials.username, action)
  }
}
