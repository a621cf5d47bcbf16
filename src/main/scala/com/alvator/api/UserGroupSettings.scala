package com.alvator.api

import akka.actor.{ActorRef, ActorSystem}

import com.alvator.api.UserGroupAPI.ForDomain
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}
import com.alvator.arch.{Domain, Elixir}
import com.alvator.arch.usergroup.UserGroupModule
import com.alvator.ask._

/** Finds the user/group module's actor and, through it, each domain's UserGroupDomain. */
object UserGroupSettings {

  /** The module that the start runs as the top-level actor of this name in the registered system. */
  def findModule(moduleName: String): ActorRef =
    waitFor(Elixir.get(classOf[ActorSystem]).actorSelection("/user/" + moduleName).resolveOne())

  def getUserGroupClient(domain: Domain): ActorRef =
    waitFor(findModule(UserGroupModule.moduleName) ? ForDomain(domain))
}
