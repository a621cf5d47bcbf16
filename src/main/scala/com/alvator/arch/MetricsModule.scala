/*
 * Collects per-node load and memory reports in an actor: each report is logged as a CSV line,
 * stored as that node's latest entry, and sent as two StatsD gauges. Queries get a snapshot of the
 * stored reports. A scheduler, started when the actor is built and cancelled in postStop, sends
 * ReclaimDeadNodes so stale nodes are dropped.
 */
package com.alvator.arch

import java.util.concurrent.TimeUnit.MILLISECONDS

import akka.actor._
import com.alvator.api.MetricsAPI.{ClusterMetrics, GetClusterMetrics}
import com.alvator.api.{AmbienceModule, ShutdownHandler}
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.arch.statsd.StatsD._
import com.typesafe.config.Config
import org.joda.time.format.{DateTimeFormatter, ISODateTimeFormat}

import scala.collection.mutable
import scala.concurrent.duration.{Duration, FiniteDuration}

object MetricsModule extends AmbienceModule with LoggingHelper2 {
	val moduleName: String = "elx-metrics"
	val actorProps: Props = Props[MetricsModule]

	object ReclaimDeadNodes extends Serializable
}

class MetricsModule extends Actor with LoggingHelper2 with ShutdownHandler {
	import MetricsModule._

	val metricsLogger = new NamedLogger("Metrics")

	val formatter: DateTimeFormatter = ISODateTimeFormat.basicDateTime

	implicit val exeCxt = context.dispatcher
	val config: Config =	context.system.settings.config

	/**
	 * Used as both the first delay and the repeat interval of the reclaim tick.
	 */
	val expiryScan: FiniteDuration = Duration(config.getDuration("elixir.metrics.expiry-scan", MILLISECONDS), MILLISECONDS)
	val expiryThreshold: Long = config.getDuration("elixir.metrics.expiry-threshold", MILLISECONDS)

	private val clusterMetrics = new mutable.HashMap[String, ClusterMetrics]

	// Periodically drop nodes that have stopped reporting metrics
	private val reclaim = context.system.scheduler.schedule(expiryScan, expiryScan, self, ReclaimDeadNodes)

	/**
	 * Ends the repeating tick once the actor stops.
	 */
	override def postStop(): Unit = reclaim.cancel()

	def receive: Receive = {
		case msg: ClusterMetrics =>
			val data = Array[Any](formatter.print(msg.ts), msg.address, msg.load, msg.memoryMb).mkString(",")
			metricsLogger.info(data)

			// Keyed by address, so each node keeps only its latest report.
			clusterMetrics += msg.address -> msg

			val addr = s"ambience.cluster.metrics.${msg.address.replace(".", "_").replace(":", ".")}"
			// Load is scaled by 100, so 0.42 is sent as "42.0".
			gauge(s"$addr.load", s"${msg.load * 100}")
			gauge(s"$addr.ram", s"${msg.memoryMb}")

		case GetClusterMetrics =>
			// Replies with an immutable Set, which is empty if no node has reported.
			sender ! clusterMetrics.values.toSet

		case ReclaimDeadNodes =>
			// With a threshold of 60000 and now 1000000, expiredTs is 940000: ts 939999 expires,
			// ts 940000 stays.
			val expiredTs = System.currentTimeMillis - expiryThreshold
			// A node expires when its latest ts is more than expiryThreshold milliseconds before
			// now.
			val (expired, valid) = clusterMetrics partition {_._2.ts < expiredTs}

			clusterMetrics.clear
			clusterMetrics ++= valid

			// Logs only when something expired.
			if (expired.nonEmpty)
				if (expired.size == 1) log.info(s"1 Address expired ${expired.keySet}")
				else log.info(s"${expired.size} Addresses expired ${expired.keySet}")

		case Shutdown => handleShutdown
	}
}
