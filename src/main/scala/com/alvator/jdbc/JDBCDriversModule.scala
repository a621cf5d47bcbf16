/*
 * Runs an actor that keeps one JDBCDrivers child per domain, creating it on the first StartDomain
 * for that domain and naming it after the domain.
 */
package com.alvator.jdbc

import akka.actor._
import com.alvator.api.AmbienceSettings._
import com.alvator.api._
import com.alvator.arch._
import com.alvator.api.JDBCDriversAPI._

import scala.collection.mutable.HashMap

object JDBCDriversModule extends AmbienceModule with LoggingHelper2{
    val moduleName = "elx-jdbc-drivers"
    val actorProps = Props[JDBCDriversModule]
}

class JDBCDriversModule extends Actor with LoggingHelper2 with ShutdownHandler {
    private val map = new HashMap[Domain, ActorRef]

    def receive = {
        case StartDomain(domain) =>
            // The map only calls buildDrivers when the domain is missing, so repeated StartDomain
            // messages reuse the existing child.
            map.getOrElseUpdate(domain, buildDrivers(domain))

        case Shutdown =>
            handleShutdown

    }

    def buildDrivers(domain: Domain) = buildChild(Props(new JDBCDrivers(domain)), domain.name)
}
