/*
 * Expires stored sessions whose last modification is older than a given number of seconds. run
 * adds up two passes. The regular pass also honours a per-session clean flag read from the node's
 * XML, while the anonymous pass checks age alone. Each pass blocks for the child list, then sends
 * a Delete per expired child without awaiting a reply, so the counts are delete requests sent.
 * Per-child errors are logged and skipped, but a failed child-list fetch is not caught here.
 */
package com.alvator.identity.action

import java.util.Date

import akka.actor.{ActorRef, ActorSystem}
import com.alvator.api.VivaceAPI.{Delete, GetChildren, NodeData}
import com.alvator.api.VivaceSettings._
import com.alvator.arch.{Credentials, Elixir, LoggingHelper2, System, node2Rich}
import com.alvator.ask._
import com.alvator.api.IdentityAPI._

class CleanSessions(
                     val vivace: ActorRef,
                     val credentials: Credentials,
                     secs: Int
                   ) extends ActionHelper with LoggingHelper2 {
  // Zero or a negative value would put the cutoff at or after now, expiring every session.
  require(secs > 0)

  val system: ActorSystem = Elixir.get(classOf[ActorSystem])

  implicit val exeCxt = system.dispatcher

  def run(): Int = {
    cleanRegularSessions() + cleanAnonymousSessions()
  }

  def cleanRegularSessions(): Int = {
    val domain = credentials.token.domain
    // The 1000L factor keeps the product Long: with secs = 3600 the cutoff is 3,600,000 ms before
    // now, and Int arithmetic would overflow past about 24 days.
    val cutoff = System.currentTimeMillis - (secs * 1000L)
    log.info(s"cleanRegularSessions($secs) with cutoff ${new Date(cutoff)}")
    val sessions = waitFor(vivace ? GetChildren(SessionPath)).children
    val ret = ((0 /: sessions) {
      case (count, c) => try {
        // Age is tested first, so XML is parsed only for sessions already past the cutoff.
        if ((c.modified < cutoff) && getCleanFlag(c)) {
          log.info(s"Expiring session ${domain + ":" + c.path.name} with last access ${new Date(c.modified)}")
          vivace ! Delete(c.path)
          count + 1
        } else count
      } catch {
        case e: Exception =>
          log.error(s"Error while cleaning session: $e", e)
          count
      }
    })
    log.info(s"cleanRegularSessions completed with $ret sessions cleaned")
    ret
  }

  def cleanAnonymousSessions(): Int = {
    val domain = credentials.token.domain
    val cutoff = System.currentTimeMillis - (secs * 1000L)
    log.info(s"cleanAnonymousSessions($secs) with cutoff ${new Date(cutoff)}")
    val sessions = waitFor(vivace ? GetChildren(AnonymousSessionPath)).children
    val ret = ((0 /: sessions) {
      case (count, c) => try {
        // With no clean flag check, every anonymous session past the cutoff is deleted.
        if (c.modified < cutoff) {
          log.info(s"Expiring session ${domain + ":" + c.path.name} with last access ${new Date(c.modified)}")
          vivace ! Delete(c.path)
          count + 1
        } else count
      } catch {
        case e: Exception =>
          log.error(s"Error while cleaning anonymous session: $e", e)
          count
      }
    })
    log.info(s"cleanAnonymousSessions completed with $ret sessions cleaned")
    ret
  }

  // A session is cleanable unless its XML carries clean="false"; empty or unparsable data counts as cleanable
  private def getCleanFlag(session: NodeData): Boolean = {
    if (session.data.length == 0) true
    else {
      try {
        val xml = toXml(session)
        // Only the exact string "false" keeps the session, and a missing attribute falls back to
        // "true".
        node2Rich(xml) ^? "@clean" getOrElse "true" match {
          case "false" => false
          case _ => true
        }
      } catch {
        case e: Exception =>
          log.error(s"Error parsing session XML in getCleanFlag: $e", e)
          true
      }
    }
  }
}
