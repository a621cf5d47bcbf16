/*
 * Forwards an incoming servlet request to a target URL and writes the upstream reply back into the
 * servlet response. handle builds the outbound path with join, then copies the request headers and
 * body. It replaces any Authorization header with the current authentication token when one can be
 * read, and sends the request through an Http client. The callback copies the status, the headers
 * grouped by headers, and the entity, with safeSet keeping one failing setter from stopping the
 * rest. handle returns the upstream status, or 500 after a ProtocolException.
 */
package com.alvator.http

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.alvator.arch.security.Authentication
import com.alvator.arch.util.URLUtil.encodePath
import com.alvator.arch.{ARM, LoggingHelper, Path, richWrapper}
import com.alvator.http.client.{Http, Request, Response}
import com.alvator.http.server.WebRequestBuilder
import org.apache.http.ProtocolException

import scala.util.control.Exception._

object Proxy extends LoggingHelper {

  /**
   * Authorization is dropped so that only the token header added in handle reaches the target.
   */
  private val IgnoreRequestHeaders = Set("Authorization", "Content-Length", "Content-Type")

  private val IgnoreResponseHeaders = Set("Date", "X-Powered-By", "Server", "Content-Length")

  def handle(id: String, request: HttpServletRequest, response: HttpServletResponse, target: String): Int = {
    // A null query string gives "", and "a=1" becomes "?a=1".
    val queryString = Option(request.getQueryString).flatMap(_.opt).map(qs => s"?$qs").getOrElse("")
    val newPath = join(target, s"${encodePath(request.getPathInfo)}$queryString")
    val webRequest = WebRequestBuilder.build(Path(newPath), request)

    def copyBytes(in: Request): (Request, String) = {
      webRequest.bodyType.map { bt =>
        val bytes = webRequest.bodyBytes
        (in.withBytes(bytes, bt), s"len=${bytes.length}")
      }.getOrElse((in, "no body"))
    }

    // Any exception while reading the token gives None, so the request goes out without
    // Authorization.
    val optToken = allCatch opt Authentication.token
    val tokenHeader = optToken.map("Authorization" -> _.toString).toList
    val reqHeaders = webRequest.headers.filterNot(h => IgnoreRequestHeaders.contains(h._1)) ++ tokenHeader
    val (nextRequest, len) = copyBytes(Request(webRequest.method, newPath).withHeaders(reqHeaders))
    debug(s"""proxying ${webRequest.method} to $newPath with bodyType ${webRequest.bodyType} with query $queryString bytes $len""")
    // Stays 200 unless the callback stores the upstream status or a ProtocolException sets 500.
    var code: Int = 200
    val client = new Http(999)
    try {
      client(nextRequest) { r =>
        code = r.code
        response.setStatus(r.code)
        // Header names are matched case-sensitively against IgnoreResponseHeaders.
        headers(r).foreach { kv =>
          val (name, set) = kv
          if (!IgnoreResponseHeaders.contains(name)) {
            debug(s"proxy header: $name")
            set.foreach(response.addHeader(name, _))
          }
        }
        response.addHeader("Connection", "close")
        response.addHeader("X-Elx.Proxy", id)
        r.optEntity.foreach { entity =>
          safeSet("ContentLength") {
            // An unknown entity length of -1 is passed through as -1.
            response.setContentLength(entity.getContentLength.asInstanceOf[Int])
          }
          safeSet("ContentType") {
            Option(entity.getContentType).foreach(h => response.setContentType(h.getValue))
          }
          safeSet("ContentEncoding") {
            Option(entity.getContentEncoding).foreach(h => response.setHeader("Content-Encoding", h.getValue))
          }
          ARM.run { arm =>
            entity.writeTo(arm.manage(response.getOutputStream))
          }
        }
        Right(())
      }
    }
    catch {
      case e: ProtocolException =>
        error(s"Protocol Exception: $e")
        // Authorization is removed before logging so the token never reaches the log.
        debug(s"""reqHeaders=${reqHeaders - "Authorization"}""")
        code = 500
    }
    code
  }

  def headers(response: Response): Map[String, Set[String]] = {
    // The default empty set lets the fold add to a name it has not seen yet, so two Set-Cookie
    // headers end up as one entry holding both values.
    val st = Map[String, Set[String]]().withDefaultValue(Set())
    response.response.getAllHeaders.foldLeft(st) { (m, h) => m + (h.getName -> (m(h.getName) + h.getValue)) }
  }

  /**
   * Leaves exactly one slash at the seam: ("h/api", "x") gives "h/api/x" and ("h/", "/x") gives
   * "h/x". A null or blank rest returns root unchanged.
   */
  def join(root: String, rest: String): String = {
    if (rest == null || rest.trim.length == 0) root else {
      (root.endsWith("/"), rest.startsWith("/")) match {
        case (true, false) => root + rest
        case (false, true) => root + rest
        case (true, true) => root + rest.substring(1)
        case (false, false) => root + "/" + rest
      }
    }
  }

  // Runs a response setter, logging a failure instead of aborting the proxy
  private def safeSet(name: String)(fn: => Unit): Unit =
    try {
      fn
    } catch {
      case ex: Exception => error(s"Error processing $name: $ex")
    }
}
