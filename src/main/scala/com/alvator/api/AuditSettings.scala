package com.alvator.api

import akka.actor.ActorRef

import com.alvator.arch.AuditModule

/** Finds the audit module's actor. */
object AuditSettings {
  def getAuditRoot: ActorRef = UserGroupSettings.findModule(AuditModule.moduleName)
}
