/*
 * Builds JAAS login configuration from the actor system's "elixir.identity.jaas" settings rather
 * than from a login config file. init installs it process-wide only when no
 * "java.security.auth.login.config" property is set. Each lookup rereads the settings and returns
 * one entry, whatever application name is asked for.
 */
package com.alvator.identity

import java.util
import javax.security.auth.login.AppConfigurationEntry._
import javax.security.auth.login.Configuration.setConfiguration
import javax.security.auth.login.{Configuration, AppConfigurationEntry => ACE}

import akka.actor.ActorSystem
import com.alvator.arch.{Elixir, LoggingHelper2}

class ElxJaasConfiguration extends Configuration with LoggingHelper2 {
  override def getAppConfigurationEntry(name: String): Array[ACE] = {
    val system = Elixir.get(classOf[ActorSystem])
    val config = system.settings.config.getConfig("elixir.identity.jaas")
    val clsName = config.getString("class")
    val flag = getFlag(config.getString("flag"))
    // The module gets an empty options map, so it receives no per-module settings.
    val options = new util.HashMap[String, Any]()
    log.info(s"Using $clsName $flag")
    Array(new ACE(clsName, flag, options))
  }

  /**
   * Matching is exact and case-sensitive, so "Required" logs an error and falls back to REQUIRED.
   */
  def getFlag(s: String): LoginModuleControlFlag = {
    if (s == "required") LoginModuleControlFlag.REQUIRED
    else if (s == "requisite") LoginModuleControlFlag.REQUISITE
    else if (s == "sufficient") LoginModuleControlFlag.SUFFICIENT
    else if (s == "optional") LoginModuleControlFlag.OPTIONAL
    else {
      log.error(s"Unknown jaas flag $s, using 'required'")
      LoginModuleControlFlag.REQUIRED
    }
  }
}

object ElxJaasConfiguration {
  def init(): Unit = {
    // an explicitly configured JAAS file takes precedence
    if (System.getProperty("java.security.auth.login.config") == null) {
      setConfiguration(new ElxJaasConfiguration)
    }
  }
}
