// In akka's package because RemoteActorRefProvider is private to it.
package akka.remote

import akka.actor.{ActorRef, ActorSystem, DynamicAccess}
import akka.event.EventStream

/**
 * Akka remoting for the start (akka.actor.provider). Resolves actor paths without the remote
 * provider's path cache, whose hash reads a String's characters in the JDK 8 layout and fails on
 * the JDK this runs on, so no message holding an ActorRef (a ForDomain reply) could arrive.
 */
class UncachedRemoteActorRefProvider(systemName: String, settings: ActorSystem.Settings,
                                     eventStream: EventStream, dynamicAccess: DynamicAccess)
  extends RemoteActorRefProvider(systemName, settings, eventStream, dynamicAccess) {

  override def resolveActorRef(path: String): ActorRef = internalResolveActorRef(path)
}
