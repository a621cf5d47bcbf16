/*
 * Resolves job limits (queue, wait-for-start, wait-for-end, retry) from one of three sources. The
 * first is a remote job-constraints endpoint, used when connection info is registered. The second
 * is the domain store's /job/constraints XML. The third is a per-queue XML document found through
 * the queue map. Any numeric field that is missing or fails to parse takes the
 * HardCodedJobConstraints value and logs a warning, so lookups never throw for bad content.
 * defaultForQueue falls back to defaults(domain) when the queue's document is absent or empty,
 * keeping the caller's queue id.
 */
package com.alvator.v2.job

import java.io.ByteArrayInputStream
import javax.xml.parsers.SAXParserFactory

import com.alvator.api.VivaceAPI._
import com.alvator.arch.{Domain, Elixir, LoggingHelper, Path, RemoteConnectionInfo, TokenHelper, node2Rich}
import com.alvator.arch.security.Authentication
import com.alvator.http.client.{Http, asJsonObject, GET}
import org.json4s.DefaultFormats

import scala.util.control.Exception.allCatch
import scala.xml.{Elem, Null, TopScope, XML}

trait JobConstraints {
  def queueId(): String
  def waitForStart(): Int
  def waitForEnd(): Int
  def retry(): Int
}

object JobConstraints extends LoggingHelper {
  val constraintsPath = Path("/job/constraints")

  val queueMapPath = QueueMapPath
  val defaultQueue = DefaultQueue

  /**
   * Option turns a null from Elixir.get into None, which uses the authenticated domain's store; a
   * failed HTTP call or JSON decode is logged and yields HardCodedJobConstraints.
   */
  def defaults(): JobConstraints = Option(Elixir.get(classOf[RemoteConnectionInfo])) match {
    case Some(connInfo) ⇒
      val url = connInfo.buildUrl(connInfo.urlQueryPath / "job-constraints")
      implicit val formats: DefaultFormats.type = DefaultFormats
      Http(GET(url)) { r ⇒ asJsonObject[BasicJobConstraints](r) } match {
        case Left(msg) ⇒
          msg.log(this)
          HardCodedJobConstraints
        case Right(bjc) ⇒ bjc
      }

    case None ⇒ defaults(Authentication.domain)
  }

  def defaults(domain: Domain): JobConstraints = {
    val dk = TokenHelper.forDomain(domain).dk
    dk.getXML(constraintsPath) match {
      case Some(xml) ⇒
        val queue = (xml --> "queue").text.trim
        // For example, " 30 " trims to 30, while "abc" or an empty text throws
        // NumberFormatException, which allCatch turns into the hard-coded value.
        val waitForStart = allCatch.opt{ (xml --> "wait-for-start").text.trim.toInt }.getOrElse{
          warn("Invalid job/constraints/wait-for-start")
          HardCodedJobConstraints.waitForStart
        }
        val waitForEnd = allCatch.opt{ (xml --> "wait-for-end").text.trim.toInt }.getOrElse{
          warn("Invalid job/constraints/wait-for-end")
          HardCodedJobConstraints.waitForEnd
        }
        val retry = allCatch.opt{ (xml --> "retry").text.trim.toInt }.getOrElse{
          warn("Invalid job/constraints retry")
          HardCodedJobConstraints.retry
        }

        BasicJobConstraints(queue, waitForStart, waitForEnd, retry)

      case None ⇒
        // Without a stored document the queue is "job" and every number is hard-coded.
        BasicJobConstraints("job", HardCodedJobConstraints.waitForStart, HardCodedJobConstraints.waitForEnd, HardCodedJobConstraints.retry)
    }
  }

  def defaultForQueue(domain: Domain, queueId: String): JobConstraints = {
    val dk = TokenHelper.forDomain(domain).dk

    // An unmapped queueId reads the document at the path given by HardCodedJobConstraints.queueId.
    val jobQueuePath = dk.getText(queueMapPath / queueId).getOrElse(HardCodedJobConstraints.queueId)

    val data = dk.getData(Path(jobQueuePath))
    data match {
      // Missing or zero-length data goes to the last case instead of parsing.
      case Some(bytes) if bytes.length > 0 ⇒
        val xml = allCatch.opt {
          val factory = SAXParserFactory.newInstance()
          factory.setNamespaceAware(false)
          // external entities are not resolved
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
          XML.withSAXParser(factory.newSAXParser()).load(new ByteArrayInputStream(bytes))
        }.getOrElse {
          // Unparseable bytes become an empty placeholder element, so each field below falls back
          // with a warning.
          new Elem(null, "empty", Null, TopScope, true)
        }

        val waitForStart = allCatch.opt {
          (xml --> "wait-for-start").text.trim.toInt
        }.getOrElse {
          warn("Invalid job/constraints/wait-for-start")
          HardCodedJobConstraints.waitForStart
        }
        val waitForEnd = allCatch.opt {
          (xml --> "wait-for-end").text.trim.toInt
        }.getOrElse {
          warn("Invalid job/constraints/wait-for-end")
          HardCodedJobConstraints.waitForEnd
        }
        val retry = allCatch.opt {
          (xml --> "retry").text.trim.toInt
        }.getOrElse {
          warn("Invalid job/constraints retry")
          HardCodedJobConstraints.retry
        }

        // Unlike defaults, the queue id is the requested one, not one read from the XML.
        BasicJobConstraints(queueId, waitForStart, waitForEnd, retry)

      // The cast holds because both branches of defaults(domain) build a BasicJobConstraints; copy
      // keeps its numbers and replaces only the queue id.
      case _ ⇒ defaults(domain).asInstanceOf[BasicJobConstraints].copy(queueId = queueId)
    }
  }
}
