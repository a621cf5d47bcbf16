/*
 * Helpers for the HTTP server: matching requests by body or Accept media type, encoded redirects,
 * no-cache headers for servlet responses and Response values, init parameters with a context
 * fallback, and plain-text error bodies.
 */
package com.alvator.http.server

import com.alvator.arch.{ richWrapper }
import com.alvator.arch.ARM.{ run => arm }
import com.alvator.arch.{ MimeType, MimeTypes }
import com.alvator.arch.util.URLUtil.encodeExcept
import HtmlHelper.{ safeOutput }

import java.io.OutputStreamWriter
import javax.servlet.{FilterConfig, ServletConfig, ServletContext}
import javax.servlet.http.{HttpServletResponse => HResponse}

object HttpHelper {

  def isJsonRequest(request: Request) = isRequest(request, MimeTypes.JSON)
  def isXmlRequest (request: Request) = isRequest(request, MimeTypes.XML)

  /**
   * True only when a body type exists and its text before the first semicolon equals mt.value,
   * e.g. "application/json; charset=UTF-8" becomes "application/json".
   */
  def isRequest(request: Request, mt: MimeType) = {
    // drop content type parameters such as "; charset=..."
    def upToSemicolon(s: String) = {
      val idx = s.indexOf(";")
      if (idx >= 0) s.substring(0, idx) else s
    }
    request.bodyType.map(upToSemicolon(_) == mt.value).getOrElse(false)
  }

  def isAcceptJson(request: Request) = isAccept(request, MimeTypes.JSON)

  /**
   * Substring test, so "text/html, application/json;q=0.9" matches JSON; a missing Accept header
   * gives false.
   */
  def isAccept(request: Request, mt: MimeType) = {
    request.header("Accept").map(_.contains(mt.value)).getOrElse(false)
  }

  val RedirectExceptions = "/?=:&"

  def safeRedirect(s: String) = s.replace("\r", "").replace("\n", "")

  /**
   * Encoding runs first and line breaks are stripped last, so no CR or LF reaches the Location
   * header.
   */
  def redirect(response: HResponse, path: String) {
    val encodedPath = encodeExcept(RedirectExceptions, path)
    response.sendRedirect(safeRedirect(encodedPath))
  }

  def nocache(response: HResponse) {
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate")
    response.setHeader("Pragma", "no-cache")
    // 0 is the epoch, a date already past.
    response.setDateHeader("Expires", 0)
  }

  val nocacheHeaders = Map(
      "Expires"       -> "Fri, 01 Jan 1990 00:00:00 GMT",
      "Pragma"        -> "no-cache",
      "Cache-Control" -> "no-store",
      "Vary"          -> "*")

  def nocache(r: Response) = r.copy(headers = r.headers ++ nocacheHeaders)

  /**
   * Filter init parameter first, then the servlet context's when that is null; None if neither
   * defines it or there is no context.
   */
  def getParameter(config: FilterConfig, name: String): Option[String] = {
    var result = config.getInitParameter(name)
    if (result == null) {
      val cxt = config.getServletContext
      if (cxt != null) {
        result = cxt.getInitParameter(name)
      }
    }
    Option(result)
  }

  def getIntParameter(config: FilterConfig, name: String): Option[Int] = {
    getParameter(config, name).flatMap(_.toOptInt)
  }

  def getParameter(config: ServletConfig, name: String): Option[String] = {
    var result = config.getInitParameter(name)
    if (result == null) {
      val cxt = config.getServletContext
      if (cxt != null) {
        result = cxt.getInitParameter(name)
      }
    }
    Option(result)
  }

  def getParameter(context: ServletContext, name: String): Option[String] = {
    val result = context.getInitParameter(name)
    Option(result)
  }
  def getIntParameter(config: ServletConfig, name: String): Option[Int] = {
    getParameter(config, name).flatMap(_.toOptInt)
  }

  /**
   * Status and headers are set before the body is written; the writer's UTF-8 matches the declared
   * charset, and a null msg is written as "null".
   */
  def sendError(response: HResponse, code: Int, msg: String) {
    response.setStatus(code)
    response.setContentType("text/plain")
    response.setCharacterEncoding("UTF-8")
    arm { arm =>
      val out = arm.manage(new OutputStreamWriter(response.getOutputStream, "UTF-8"))
      out.write(safeOutput(String.valueOf(msg)))
    }
  }
}
