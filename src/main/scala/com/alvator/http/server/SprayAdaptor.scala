/*
 * Bridges spray-can HTTP to an AsyncWebServlet. The actor passes Bind to the IO manager and
 * registers itself as the handler of each new connection. Each HttpRequest is turned into a
 * Request by SprayRequest and handed to the servlet. The future Response is converted back into a
 * spray HttpResponse: its entity type comes from its Content-Type header, other headers pass
 * through raw, and cookies become Set-Cookie headers.
 */
package com.alvator.http.server

import java.net.URLDecoder

import scala.collection.mutable.ListBuffer

import spray.can.Http
import spray.http._
import spray.http.HttpHeaders._

import akka.actor._
import akka.io.{Tcp, IO}

import com.alvator.api.ServiceAPI._
import com.alvator.arch.{LoggingHelper2, Path}

class SprayAdaptor(servlet: AsyncWebServlet) extends Actor with LoggingHelper2 {
  implicit val system = context.system
  implicit val exeCxt = context.dispatcher

  def receive = {
    case bind: Http.Bind =>
      IO(Http) ! bind

    case c: Tcp.Connected =>
      sender ! Http.Register(self)

    case req: HttpRequest =>
      // The sender is captured now because the future's callback runs later, when sender may
      // belong to another message.
      val replyTo = sender
      // A failed reply is answered with an error, as the servlet container does.
      servlet.service(toElixir(req)) recover {
        case exception: Exception => ErrorResponse(500, Some(exception.getMessage))
      } map { response =>
        replyTo ! fromElixir(response)
      }

    case msg: Tcp.Bound =>
      log.info(s"TCP bound: $msg")
  }

  def toElixir(spray: HttpRequest): Request = {
    SprayRequest(spray, None)
  }

  def fromElixir(response: Response): HttpResponse = {
    val spray = buildResponse(response)
    spray.withHeaders(buildHeaders(response))
  }

  def buildResponse(response: Response) = {
    val status: StatusCode = response.code    // implicit conversion

    // An empty body gets an empty entity, so any Content-Type header is not applied.
    if (response.bytes.length == 0) {
      HttpResponse(status, HttpEntity.Empty)
    } else {
      val ct = mimeType(response)
        .map( mimeType => contentType(mimeType) )
        .getOrElse(ContentTypes.`application/octet-stream`)

      val entity = HttpEntity(ct, response.bytes)
      HttpResponse(status, entity)
    }
  }

  def stringEntity(s: String) = HttpEntity(ContentTypes.`text/plain(UTF-8)`, s)

  def mimeType(r: Response): Option[String] = {
    r.headers.get("Content-Type")
  }

  def contentType(mimeType: String): ContentType = mimeType match {

    // Only the exact string matches here; for example "text/html" splits into ("text","html"), is
    // looked up, and gets a UTF-8 charset because it starts with "text/".
    case "text/plain" => ContentTypes.`text/plain(UTF-8)`
    case other => {
      val parts = mimeType.split('/')
      // A value like "a/b/c" or "plain" throws instead of falling back to the default.
      if (parts.length != 2)
        throw new IllegalArgumentException(mimeType + " is not a valid media-type")

      MediaTypes.getForKey((parts(0), parts(1))) match {
        case Some(mt) => {
          val ct = ContentType(mt)
          if (mimeType.startsWith("text/"))
            ct.withCharset(HttpCharsets.`UTF-8`)
          else
            ct
        }
        case None => {
          log.warn("Unknown mimeType: " + mimeType + " using default")
          ContentTypes.`application/octet-stream`
        }
      }
    }
  }

  def buildHeaders(response: Response): List[HttpHeader] = {
    val headers = new ListBuffer[HttpHeader]

    // Every header is still matched, so an invalid Content-Type or non-numeric Content-Length
    // throws while headers are built.
    response.headers.foreach { h => h._1 match {
        // built but not added: the entity supplies these
        case "Content-Type" =>
          `Content-Type`(contentType(h._2))(ProtectedHeaderCreation.enable)
        case "Content-Length" =>
          `Content-Length`(h._2.toLong)(ProtectedHeaderCreation.enable)
        case _ =>
          headers += RawHeader(h._1, h._2)
      }
    }

    response.cookies.foreach { c =>
      // Each cookie pair becomes a Set-Cookie header with only a name and a value.
      headers += `Set-Cookie`(HttpCookie(c._1, c._2))
    }

    headers.toList
  }
}

object SprayRequest {
  def apply(spray: HttpRequest, optPathSplit: Option[(Path,Path)]): Request = {
    // toMap keeps only the last value when a header name repeats.
    val headers = spray.headers.map(h => (h.name, h.value)).toMap
    val cookies = spray.cookies.map(h => (h.name, h.content)).toMap
    // toMultiMap lists a parameter's values last first; the servlet reads them in the query's order.
    val params = spray.uri.query.toMultiMap.map { case (name, values) => (name, values.reverse) }
    val method = spray.method.name
    val matched = optPathSplit.map(_._1).getOrElse(Path(Nil))
    // With no split, the whole decoded path is unmatched; a plus in a path is no space.
    val unmatched = optPathSplit.map(_._2).getOrElse(
      Path(URLDecoder.decode(spray.uri.path.toString.replace("+", "%2B"), "UTF-8")))

    val contentType = headers.get("Content-Type")
    val encoding = spray.entity.toOption.flatMap(_.contentType.definedCharset).map(_.value)
    val body = spray.entity.data.toByteString.compact
    // The client address is read from a Remote-Address request header, with "Unknown" when it is
    // absent.
    val remoteAddress = headers.get("Remote-Address").getOrElse("Unknown")

    // The third field is always an empty Path.
    Request( unmatched, method, Path(Nil), matched, encoding, contentType, headers, cookies, params, body, remoteAddress )
  }
}
