package com.alvator.api

import akka.actor.ActorRef

import com.alvator.identity.IdentityModule

/** Finds the identity module's actor, which hands each domain's requests to its IdentityDomain. */
object IdentitySettings {
  def getIdentityRoot: ActorRef = UserGroupSettings.findModule(IdentityModule.moduleName)
}
