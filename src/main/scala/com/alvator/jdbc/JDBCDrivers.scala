/*
 * Keeps JDBC driver definitions in an in-memory map inside an actor and stores each one as a JSON
 * node under /module/jdbc in the vivace store. On start the actor asks the store for that node's
 * children. The reply fills the map, or, if there are no children, drivers are read from a
 * configured init file and sent back to the actor as Add messages. Add creates a sequential node
 * and waits for its name to use as the id, while Edit and Delete change the map and message the
 * store without waiting.
 */
package com.alvator.jdbc

import java.io.File

import akka.actor.Actor

import scala.concurrent.ExecutionContextExecutor
import scala.collection.mutable

import org.json4s.jvalue2extractable
import org.json4s.native._

import com.alvator.ask.ReplyActorRef
import com.alvator.api.JDBCDriversAPI._
import com.alvator.api.VivaceAPI._
import com.alvator.arch._
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.{JDBCDriversAPI, ShutdownHandler, VivaceAPI, VivaceSettings}
import com.alvator.api.VivaceSettings.DefaultTimeout
import com.alvator.json.JsonFormatter

class JDBCDrivers(domain:Domain) extends Actor with ShutdownHandler with LoggingHelper {
  implicit val jsonFormat = org.json4s.DefaultFormats
  implicit val exeCxt: ExecutionContextExecutor = context.dispatcher

  val JdbcPath: Path = Path("/module/jdbc")
  val vivace                    = VivaceSettings.getVivaceClient(domain)

  /**
   * Keyed by store node name; the id inside each stored JSON is replaced with that name.
   */
  val entryMap = new mutable.HashMap[String, JDBCDriver]()

  // With nothing stored yet, seed the drivers from the configured init file
  def load(entries:Vector[VivaceAPI.NodeData]): Unit = entries match {
    case e if e.isEmpty =>
      initDrivers()

    case _ =>
      entries.foreach { e ⇒
        val id = e.path.name
        try {
          // A malformed entry is logged and skipped, so the remaining drivers still load.
          val entry = JsonParser.parse(e.data.utf8String).extract[JDBCDriver]
          entryMap += (id → entry.copy(id = id))
        }
        catch {
          case ex: Exception =>
            warn(s"Can't read driver from $id: $ex")
        }
      }
  }

  def initDrivers(): Unit = {
    val config = context.system.settings.config
    val init = config getString "elixir.jdbc.drivers.init"

    // A blank setting turns off seeding entirely.
    init.trim.length > 0 match {
      case false =>
      case _ =>
        val f = new File(init)
        log.info(s"Initializing JDBC drivers from ${f.getAbsolutePath}")

        f.exists() match {
          case false =>
            log.warn(s"Can't find JDBC Drivers init file ${f.getAbsolutePath}")

          case _ =>
            try {
              val drivers = JsonParser.parse(f.text).extract[Set[JDBCDriver]]
              log.debug(s"Got ${drivers.size} drivers")
              // Each driver goes through Add so it gets a stored node and an id.
              drivers foreach (d => self ! Add(d))
            }
            catch {
              case ex: Exception =>
                log.error(s"Unable to read JDBC drivers from ${f.getAbsolutePath}: $ex", ex)
            }
        }
    }
  }

  def asByteString(d:JDBCDriver) = akka.util.CompactByteString(JsonFormatter.build(d))

  // Runs in the constructor, once per actor start.
  vivace ! GetChildren(JdbcPath)

  def receive: Receive = {
    case NodeChildren(path, children) if path == JdbcPath ⇒
      load(children)

    case Get =>
      sender ! JDBCDriversAPI.JDBCDrivers(entryMap.values.toSet)

    case Add(driver) =>
      val data = Some(asByteString(driver))
      val msg = CreateSequentialOk(JdbcPath, "driver-", "", data)
      // Blocks this actor until the store answers; the new node's name becomes the id.
      val id = VivaceSettings.waitFor(vivace ? msg).path.name

      val saved = driver.copy(id = id)
      entryMap += (id -> saved)
      sender ! saved

    case Edit(driver) =>
      // An id not yet in the map simply adds a new entry.
      entryMap += (driver.id -> driver)
      vivace ! SetData(JdbcPath / driver.id, asByteString(driver), None)

    case JDBCDriversAPI.Delete(id) =>
      entryMap remove id
      vivace ! VivaceAPI.Delete(JdbcPath / id)

    case Shutdown =>
      handleShutdown

  }
}
