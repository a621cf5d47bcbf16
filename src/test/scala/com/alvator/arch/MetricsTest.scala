/*
 * Starts a test server that sends statsd gauges to a local UDP socket and expires metrics quickly,
 * then sends cluster metrics reports to the metrics module. Each report is checked in three
 * places: the "Metrics" log lines, the gauge datagrams read from that socket, and the module's
 * per-address set. The socket, the log queue and the server are all built in the constructor, so
 * they exist before the test method runs.
 */
package com.alvator.arch

import java.net.{DatagramPacket, DatagramSocket, InetAddress}
import java.util.concurrent.TimeUnit.SECONDS

import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.MetricsAPI.{ClusterMetrics, GetClusterMetrics}
import com.alvator.api.UserGroupSettings.findModule
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}
import com.alvator.ask._

class MetricsTest {
  val statsd = new DatagramSocket(0, InetAddress.getLoopbackAddress)
  // With a 10-second receive timeout, gauge() throws instead of blocking forever when no datagram
  // arrives.
  statsd.setSoTimeout(10000)
  val logged = LogLines.of("Metrics")
  TestServer.start(s"elixir.statsd.port = ${statsd.getLocalPort}\nelixir.metrics { expiry-scan = 300ms, expiry-threshold = 5s }")

  /**
   * Reads one datagram and decodes only its first getLength bytes; a datagram longer than the
   * 512-byte buffer is cut off.
   */
  def gauge(): String = {
    val p = new DatagramPacket(new Array[Byte](512), 512)
    statsd.receive(p)
    new String(p.getData, 0, p.getLength, "UTF-8")
  }

  @Test def reportsAreLoggedSentAsGaugesKeptPerAddressAndDroppedWhenTheyStop(): Unit = {
    val metrics = findModule(MetricsModule.moduleName)
    val a = ClusterMetrics(System.currentTimeMillis, "host.a:2552", 0.42, 2048)
    val b = a.copy(address = "host.b:2552")
    metrics ! a
    metrics ! b
    assertTrue(logged.poll(10, SECONDS)._1.endsWith(",host.a:2552,0.42,2048"))
    // The expected text shows load 0.42 sent as 42.0 and "host.a:2552" turned into the path
    // segments host_a and 2552.
    assertEquals("elixir.ambience.cluster.metrics.host_a.2552.load:42.0|g", gauge())
    assertEquals("elixir.ambience.cluster.metrics.host_a.2552.ram:2048|g", gauge())
    assertEquals(Set(a, b), waitFor(metrics ? GetClusterMetrics))
    // With a 5 s expiry threshold and a 300 ms scan, sleeping 3 s and then refreshing only b lets
    // a expire about 2 s later; the loop below polls for up to 30 × 100 ms = 3 s until only b2
    // remains.
    Thread.sleep(3000)
    val b2 = b.copy(ts = System.currentTimeMillis, load = 0.1)
    metrics ! b2
    var left = Set(a, b)
    for (_ <- 1 to 30 if left != Set(b2)) { Thread.sleep(100); left = waitFor(metrics ? GetClusterMetrics) }
    assertEquals(Set(b2), left)
  }
}
