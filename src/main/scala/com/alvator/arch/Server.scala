/*
 * Starts the server from one Config. It creates the actor system and registers it, the product and
 * the user/group factory in Elixir, and sets up JAAS. It then creates the configured actors and
 * waits for each, and only after that starts the modules and tells every module to start every
 * configured domain.
 */
package com.alvator.arch

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

import akka.actor.{ActorSystem, Identify}
import akka.pattern.ask
import com.typesafe.config.{Config, ConfigFactory}

import com.alvator.api.AmbienceModule
import com.alvator.api.UserGroupAPI.StartDomain
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}
import com.alvator.arch.usergroup.ModuleUserGroupUtil
import com.alvator.arch.util.ActorUtil
import com.alvator.identity.ElxJaasConfiguration

/** The start: the actor system, the registry, the stand-ins or services, the modules and domains. */
object Server extends LoggingHelper2 {

  def main(args: Array[String]): Unit = start(ConfigFactory.load())

  def start(config: Config): ActorSystem = {
    val system = ActorSystem(config.getString("elixir.server.system-name"), config)
    Elixir.register(classOf[ActorSystem], system)

    // A failing product name lookup only logs a warning, and the server still starts with no
    // Product in the registry.
    Try(ProductName.getName()) match {
      case Success(name) => Elixir.register(classOf[Product], Product(name, config.getInt("elixir.product.major-version")))
      case Failure(e) => log.warn(s"No product registered: $e")
    }
    Elixir.register(classOf[UserGroupUtil.Factory], ModuleUserGroupUtil)
    ElxJaasConfiguration.init()

    val actors = config.getConfig("elixir.server.actors")
    // Each key under elixir.server.actors names one actor; createActor can give none for a key,
    // hence the flatMap.
    val created = actors.root.keySet.asScala.toList.flatMap(key => ActorUtil.createActor(system, key, actors.getConfig(key)))
    // An actor answers Identify only after its constructor has run, so the modules find what it creates there.
    for (actor <- created) waitFor(actor ? Identify(actor.path.name))

    val modules = for (name <- config.getStringList("elixir.server.modules").asScala) yield {
      // Each module name is a Scala object: its class is the name plus "$", and its one instance
      // sits in the static MODULE$ field.
      val module = Class.forName(name + "$").getField("MODULE$").get(null).asInstanceOf[AmbienceModule]
      system.actorOf(module.actorProps, module.moduleName)
    }
    // One StartDomain goes to each domain and module pair, so two domains and three modules send
    // six messages.
    for (domain <- config.getStringList("elixir.server.domains").asScala; module <- modules)
      module ! StartDomain(Domain(domain))
    // The port is read from the actor system's config under akka.remote.netty.tcp, so that key
    // must be present.
    log.info(s"Started ${modules.size} modules at ${system.settings.config.getInt("akka.remote.netty.tcp.port")}")
    system
  }
}
