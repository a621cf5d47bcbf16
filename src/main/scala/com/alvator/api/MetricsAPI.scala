package com.alvator.api

import com.alvator.ask.Replyable

/** The messages of the metrics module (MetricsModule). */
object MetricsAPI {
  /** A node's report: when (ms), its address ("host:port"), its load and the memory it uses. */
  case class ClusterMetrics(ts: Long, address: String, load: Double, memoryMb: Long)

  /** Answered with the latest report of each node still reporting. */
  case object GetClusterMetrics extends Replyable[Set[ClusterMetrics]]
}
