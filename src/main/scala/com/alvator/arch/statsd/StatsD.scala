package com.alvator.arch.statsd

import java.net.{DatagramPacket, DatagramSocket, InetAddress}
import java.nio.charset.StandardCharsets.UTF_8

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory

import com.alvator.arch.{Elixir, LoggingHelper2}

/**
 * Counters, timings and gauges sent over UDP in the statsd line format to the host and port of
 * `elixir.statsd`, each name under its prefix. Sending never fails the caller.
 */
object StatsD extends LoggingHelper2 {
  private lazy val config = Option(Elixir.get(classOf[ActorSystem])).map(_.settings.config)
    .getOrElse(ConfigFactory.load()).getConfig("elixir.statsd")
  private lazy val address = InetAddress.getByName(config.getString("host"))
  private lazy val port = config.getInt("port")
  private lazy val prefix = config.getString("prefix")
  private lazy val socket = new DatagramSocket()

  def increment(name: String, count: Int): Unit = send(name, s"$count|c")

  def timing(name: String, millis: Int): Unit = send(name, s"$millis|ms")

  def gauge(name: String, value: String): Unit = send(name, s"$value|g")

  private def send(name: String, value: String): Unit = try {
    val bytes = s"$prefix.$name:$value".getBytes(UTF_8)
    socket.send(new DatagramPacket(bytes, bytes.length, address, port))
  } catch {
    case e: Exception => log.debug(s"statsd $name not sent: $e")
  }
}
