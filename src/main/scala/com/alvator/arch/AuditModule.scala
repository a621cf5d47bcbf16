/*
 * Records audit events: the actor logs each AuditMessage's seven fields as one comma-joined line
 * on the Audit logger, with the same values exposed by name to the log layout through the MDC for
 * that single write.
 */
package com.alvator.arch

import scala.collection.JavaConversions._

import org.slf4j.MDC

import com.alvator.api._
import com.alvator.api.AuditAPI._
import AmbienceSettings._

import akka.actor._

object AuditModule extends AmbienceModule with LoggingHelper2 {
	val moduleName: String = "elx-audit"
	val actorProps: Props = Props[AuditModule]
}

class AuditModule extends Actor with LoggingHelper2 with ShutdownHandler {
	val AuditLog = new NamedLogger("Audit")

	implicit val exeCxt = context.dispatcher
	/**
	 * These names pair with the data array by position, so both must list the fields in the same
	 * order.
	 */
	val fields = Array("domain", "user", "module", "component", "object", "verb", "info")
	
	def receive: Receive = {
		case m: AuditMessage => {
			val data: Array[String] = Array(m.domain, m.user, m.component.module, 
				m.component.component, m.action.obj, m.action.verb, m.action.info)
			// expose each audit field to the logging layout through the MDC
			val map = fields.zip(data).toMap
			MDC.setContextMap(map)
			AuditLog.info(data.mkString(","))
			// Clearing right away keeps these values off later log lines on this thread.
			MDC.clear()
		}
		
		case Shutdown => handleShutdown
	}
}
