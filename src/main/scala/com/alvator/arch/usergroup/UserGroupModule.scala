/*
 * Keeps one child actor per domain, built from Props that a configured factory class supplies, and
 * hands out its reference on request. ForDomain replies with the child, creating it on first
 * request, while StartDomain only creates it. Failing children are resumed rather than restarted.
 */
package com.alvator.arch.usergroup

import scala.collection.mutable.HashMap

import akka.actor._
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.UserGroupAPI._
import com.alvator.api.{AmbienceModule, ShutdownHandler}
import com.alvator.arch._

object UserGroupModule extends AmbienceModule with LoggingHelper2 {
  val moduleName = "elx-usergroup"

  val actorProps: Props = Props[UserGroupModule]()

  val BasePath = Path("/module/usergroupdb")
}

class UserGroupModule extends Actor with LoggingHelper2 with ShutdownHandler {
  val ActivityLog = new NamedLogger("log.Activity")

  private val map = new HashMap[Domain, ActorRef]

  val factoryName: String = context.system.settings.config.getString("elixir.usergroup.factory")
  log.info(s"Using usergroup factory: $factoryName")
  // the factory class is named in the configuration and instantiated reflectively
  val factory: UGDFactory = Class.forName(factoryName).newInstance().asInstanceOf[UGDFactory]

  def receive: PartialFunction[Any, Unit] = {
    // A repeated ForDomain for the same domain returns the existing child, because getOrElseUpdate
    // evaluates buildUserGroup only when the domain is absent.
    case ForDomain(domain)   => sender() ! map.getOrElseUpdate(domain, buildUserGroup(domain))
    case StartDomain(domain) => map.getOrElseUpdate(domain, buildUserGroup(domain))
    case Shutdown            => handleShutdown()
  }

  def buildUserGroup(domain: Domain): ActorRef = buildChild(props(domain), domain.name)

  def props(domain: Domain): Props = factory.forDomain(domain)

  override val supervisorStrategy: OneForOneStrategy =
    // A maxNrOfRetries of -1 sets no retry limit, and Resume keeps the child's state and goes on
    // with its next message.
    OneForOneStrategy(maxNrOfRetries = -1) {
      case ex: Exception =>
        log.error(s"$ex", ex)
        SupervisorStrategy.Resume
    }
}

trait UGDFactory {
  def forDomain(d: Domain): Props
}
