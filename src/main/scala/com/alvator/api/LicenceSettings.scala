package com.alvator.api

import akka.actor.ActorRef

import com.alvator.arch.LicenceModule

/** Finds the licence module's actor, which hands each domain's requests to its watcher. */
object LicenceSettings {
  def getLicenceRoot: ActorRef = UserGroupSettings.findModule(LicenceModule.moduleName)
}
