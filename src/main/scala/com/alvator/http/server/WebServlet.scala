/*
 * Bridges servlet calls to an abstract dispatch method and writes the resulting Response back to
 * the client. The servlet-level service times and counts each call, defaults the request charset
 * to UTF-8, builds a Request, and passes the Response from the Request-level service to reply.
 * That service turns ExceptionResponse and any other Exception into a Response, so dispatch can
 * abort with halt. The companion object reads its gzip settings once, when it is first used; reply
 * then adds cache, charset and gzip handling, cookies, the status and the body.
 */
package com.alvator.http.server

import javax.servlet.http.{ Cookie, HttpServlet, HttpServletRequest, HttpServletResponse }

import java.net.SocketException
import java.util.zip.GZIPOutputStream

import akka.actor.ActorSystem
import akka.util.ByteStringBuilder

import com.alvator.arch.statsd.StatsD

import com.alvator.arch.{ enrichInputStream, ARM, Elixir, LoggingHelper, LoggingMixin, MimeTypes, System }
import com.alvator.arch.MimeTypes.{ JSON, XML }

import com.alvator.http.ResponseCodes

object WebServlet extends LoggingHelper with Serializable {
  import scala.collection.JavaConverters._

  /**
   * The actor system and gzip settings are read once, when the object is first initialised; a
   * missing config path makes that initialisation fail.
   */
  val system = Elixir.get(classOf[ActorSystem])

  val config = system.settings.config.getConfig("elixir.servlet.gzip")
    
  val GZipEnabled   = config.getBoolean("enabled")
  val GZipThreshold = config.getInt("threshold")
  /**
   * These types are matched exactly, on top of any type starting with "text/".
   */
  val Compressible  = config.getStringList("extra-mime-types").asScala.toSet

  def reply(request: HttpServletRequest, resp: HttpServletResponse, response : Response) : Unit = {
    
    // Codes above 599 are rejected before any header is written; lower codes are not checked here.
    if( response.code > 599 ) 
      throw new IllegalArgumentException(s"Invalid status code: ${response.code} in $response")
  
    try { 
      //-----------------------------------------------------------------------
      // Calculate all headers in the next expression
      //-----------------------------------------------------------------------
      val cachedResponse = 
        // Gzip runs last so that it compresses the final bytes, and so Content-Encoding is added
        // only when the body really is compressed.
        withGZip(request, withUtf8Encoding(withCacheLogic(response)))

      cachedResponse.headers.foreach  { case (k, v) => resp.addHeader(k, v)  }
      cachedResponse.cookies.foreach  { case (k, v) => resp.addCookie(buildCookie(request, k, v))  }
    
      //-----------------------------------------------------------------------
      // Set the status
      //-----------------------------------------------------------------------
      resp.setStatus(cachedResponse.code)

      //-----------------------------------------------------------------------
      // Return output bytes
      //-----------------------------------------------------------------------
      val data = cachedResponse.bytes
      // An empty body sets no Content-Length and never opens the output stream.
      if( data.length > 0 )
        ARM.run { implicit arm => {
          try {
            //------------------------------------------------------------------
            // Calculate the actual length of data to avoid chunking
            //------------------------------------------------------------------
            resp.setContentLength(data.length)

            //------------------------------------------------------------------
            // Stream bytes to client
            //------------------------------------------------------------------
            val os = arm.manage(resp.getOutputStream)
            // A write failure here is logged as a warning and swallowed, because the status and
            // headers may already have reached the client.
            data.iterator.asInputStream.copyTo(os)
          }
          catch { case e: Exception => log.warn(s"${request.getPathInfo} Error writing ${data.length} bytes to client: $e") }
        }}
    }
    catch { 
      // A SocketException is only logged; any other failure is logged and rethrown to the
      // container.
      case e: SocketException => error(s"SocketException returning from ${request.getPathInfo}: $e")
      case e: Exception       => { error(s"Error building response: $e", e); throw e }
    }
  }

  //---------------------------------------------------------------------------
  // All text should be UTF-8
  // Right now, this adds the charset to the provided content type if it starts
  // with "text/". This may need to change in the future.
  //---------------------------------------------------------------------------
  private def withUtf8Encoding(response: Response): Response =
    response.mimeType match {
      // For example, "text/html" becomes "text/html; charset=utf-8", while "text/html;
      // charset=iso-8859-1" is left as it is because it already contains ';'.
      case Some(ct) if ct.startsWith("text/") && ct.indexOf(";") < 0 => 
        response.copy(headers = response.headers + (("Content-Type", s"${ct.trim}; charset=utf-8")))
      case _ => response
    }

  //---------------------------------------------------------------------------
  // A helper method to add cache logic to outgoing responses
  //---------------------------------------------------------------------------
  private def withCacheLogic(response: Response): Response = {
    // A Cache-Control header set by the caller wins. The check uses substring matching, so a JSON
    // type with a charset parameter still matches.
    if( response.headers.get("Cache-Control").isEmpty) {
      val ct = response.mimeType.getOrElse("")
      if( ct.contains(JSON.value) || ct.contains(XML.value) ) HttpHelper.nocache(response)
      else response
    }
    else response
  }

  //---------------------------------------------------------------------------
  // A helper method to GZIP the response (if applicable)
  //---------------------------------------------------------------------------
  private def withGZip(req: HttpServletRequest, response: Response): Response = {
    
    def acceptsGZip(req: HttpServletRequest): Boolean = {
      // This is a substring test, so any Accept-Encoding value that contains "gzip" counts as
      // accepting it.
      Option(req.getHeader("Accept-Encoding"))
        .map(_.contains("gzip"))
        .getOrElse(false)
    }

    def isWorthEncoding(response: Response): Boolean =
      // The comparison is strict. With a threshold of 1024, a body of exactly 1024 bytes is sent
      // uncompressed.
      response.bytes.size > GZipThreshold

    def alreadyEncoded(response: Response): Boolean =
      response.headers.contains("Content-Encoding")

    def isCompressible(response: Response): Boolean =
      isCompressibleMT(response.mimeType.getOrElse(MimeTypes.DEFAULT.value))

    // The checks short-circuit in this order, so bodies are only measured and headers inspected
    // when gzip is enabled and the client accepts it.
    if( GZipEnabled 
     && acceptsGZip(req) 
     && isWorthEncoding(response) 
     && !alreadyEncoded(response) 
     && isCompressible(response) ) gzip(response) else response
  }

  private def gzip(response: Response): Response =  {
    val bsb = new ByteStringBuilder
    ARM.run { implicit arm => {
      // bsb is read only after ARM.run returns, because GZIPOutputStream writes its trailer when
      // it is closed.
      val os = arm.manage(new GZIPOutputStream(bsb.asOutputStream))
      os.write(response.bytes.toArray)
    }}

    val newBytes = bsb.result.compact
    log.debug("gzip compression " + response.bytes.size + "->" + newBytes.size)

    response.copy(
      bytes   = newBytes, 
      headers = response.headers + (("Content-Encoding", "gzip")))
  }

  /**
   * Secure follows whether the request arrived securely. An empty value sets max-age 0, which asks
   * the browser to delete the cookie.
   */
  private def buildCookie(request: HttpServletRequest, k: String, v: String) = {
    val c = new Cookie(k, v)
    c.setSecure(request.isSecure)
    c.setVersion(0)
    c.setPath("/")
    c.setHttpOnly(true)
    if(v == "") {
      // delete cookie
      c.setMaxAge(0)
    }
    c
  }

  private def isCompressibleMT(mt: String): Boolean = 
    mt.startsWith("text/") || Compressible.contains(mt)
}

abstract class WebServlet extends HttpServlet with WebInterface with HtmlHelper with ResponseCodes {
  this : LoggingMixin =>

  import WebServlet._

  private val StatsDNameCount = "ambience.web.servlet.sync.request"
  private val StatsDNameTime  = "ambience.web.servlet.sync.time"

  override def service(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    val start = System.currentTimeMillis
    StatsD.increment(StatsDNameCount, 1)
    try { 
      // The charset must be set before WebRequestBuilder reads any parameters, or the servlet
      // container decodes them with its own default.
      if( request.getCharacterEncoding == null ) 
        request.setCharacterEncoding("UTF-8")

      reply(request, response, service(WebRequestBuilder.build(request)))
    }
    finally { 
      val stop = System.currentTimeMillis
      // The timing sits in finally, so failed requests are timed too; elapsed milliseconds are cut
      // down to Int.
      StatsD.timing(StatsDNameTime, (stop - start).toInt)
    }
  }

  override def service(request: Request): Response = {
    try { dispatch(request) }
    catch {
      // A halt from dispatch becomes its own response. Any other Exception becomes a 500 whose
      // body carries a logged unique id instead of details.
      case e: ExceptionResponse => e.getResponse()
      case e: Exception => {
        val errorId = LoggingHelper.uniqueId
        log.error(s"$errorId Uncaught exception: $e", e)
        ErrorResponse(500, Some(s"Server error. Please check server log for $errorId"))
      }
  }}

  protected def dispatch(request: Request): Response

  /**
   * Option(msg) turns a null message into None.
   */
  protected def halt(code: Int, msg: String) = throw new ExceptionResponse(code, Option(msg))

  protected def halt(code: Int): Nothing     = throw new ExceptionResponse(code, None)
}

trait WebInterface {
  def service(request: Request): Response
  protected def dispatch(request: Request): Response
}
