package com.alvator.arch

import akka.actor.ActorRef

import com.alvator.api._
import AuditAPI._

/**
 * Entry point in to the audit facility.  All audit messages are forwarded
 * to the audit actor via its ActorRef.
 */
object Audit extends LoggingHelper {
      
  /**
   * Resolved once, when Audit is first initialised.
   */
  val audit: ActorRef = AuditSettings.getAuditRoot
  
  /**
   * Fire-and-forget; no reply is awaited.
   */
  def record(msg: AuditMessage): Unit = audit ! msg
}
