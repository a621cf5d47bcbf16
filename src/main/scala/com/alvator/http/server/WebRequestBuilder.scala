/*
 * Copies a servlet request into a Request: its path, method, context and servlet paths, encoding,
 * content type, headers, cookies, parameters, body bytes and client address. The two shorter
 * overloads delegate to the Option form, where a supplied path replaces the servlet's path info.
 * Building reads the request input stream, so it belongs before anything else consumes the body.
 */
package com.alvator.http.server

import akka.util.ByteStringBuilder
import com.alvator.arch.{ARM, Path, enrichInputStream}
import javax.servlet.http._
import scala.collection.JavaConversions._

object WebRequestBuilder {

  def build(req: HttpServletRequest): Request =
    build(None, req)

  def build(path: Path, req: HttpServletRequest): Request =
    build(Some(path), req)

  def build(pathOverride: Option[Path], req: HttpServletRequest): Request = {
    // Comes first because the Servlet API applies a default encoding only if it is set before
    // parameters or the body are read.
    if (req.getCharacterEncoding == null)
      req.setCharacterEncoding("UTF-8")

    val path: Path                 = pathOverride.getOrElse(Path(Option(req.getPathInfo).getOrElse("")))
    val method: String             = req.getMethod.toUpperCase
    val webapp: Path               = Path(Option(req.getContextPath).getOrElse(""))
    val servlet: Path              = Path(req.getServletPath)
    val characterEncoding: Option[String] = Option(req.getCharacterEncoding)
    val bodyType: Option[String]   = Option(req.getContentType)

    val headers: Map[String, String] = {
      val e = req.getHeaderNames
      val hs = new collection.mutable.HashMap[String, String]
      while (e.hasMoreElements) {
        val header = e.nextElement
        // getHeader returns just the first value of a repeated header.
        val value = req.getHeader(header)
        hs += (header -> value)
      }
      hs.toMap
    }

    val cookies: Map[String, String] = {
      val cs = new collection.mutable.HashMap[String, String]
      // getCookies returns null when there are no cookies, and a repeated cookie name keeps the
      // last value.
      Option(req.getCookies).foreach(_.map {
        (c : Cookie) => cs += (c.getName -> c.getValue)
      })
      cs.toMap
    }

    val params = {
      val map:Map[String, Array[String]] = req.getParameterMap.toMap
      map.transform{(k,v) => v: Seq[String]}
    }

    // The whole body is held in memory.
    val bytes = {
      val bsb = new ByteStringBuilder
      ARM.run{ arm =>
        arm.manage(req.getInputStream).copyTo(bsb.asOutputStream)
      }
      bsb.result
    }

    val remoteAddr = Option(req.getRemoteAddr).getOrElse("Unknown")

    new Request(
      path,
      method,
      webapp,
      servlet,
      characterEncoding,
      bodyType,
      headers,
      cookies,
      params,
      bytes.compact,
      remoteAddr
    )
  }

}
