/*
 * Base servlet that answers each HTTP request asynchronously. The container-level service switches
 * the request into async mode, converts it to a Request and hands it to the subclass's dispatch.
 * The returned Future is then turned into a response: a reply timeout becomes 408 and any other
 * Exception becomes 500. The response is written and the async context closed, with request counts
 * and elapsed time sent to StatsD. Exceptions that dispatch throws directly, including those from
 * halt and getToken, become responses in the Request-level service.
 */
package com.alvator.http.server

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import java.util.concurrent.ConcurrentHashMap

import scala.collection.concurrent.{Map => ConcurrentMap}
import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.util.Try

import akka.actor.{ActorRef, ActorSystem}

import com.alvator.api.ServiceAPI.AsyncTimeout
import com.alvator.api.VivaceSettings
import com.alvator.arch.{ log => _, _ }
import com.alvator.arch.LoggingHelper._
import com.alvator.arch.security.CredentialsUtil.getCredentials
import com.alvator.arch.statsd.StatsD
import com.alvator.ask.ReplyTimeoutException
import com.alvator.http.ResponseCodes

abstract class AsyncWebServlet extends HttpServlet
    with AsyncWebInterface
    with HtmlHelper
    with ResponseCodes { self: LoggingMixin =>

  log.info("AsyncWebServlet starting...")

  import TokenHelper._

  /**
   * Lazy, so the ActorSystem is fetched from Elixir on first use; its dispatcher runs every Future
   * callback in this class.
   */
  lazy val system: ActorSystem = Elixir.get(classOf[ActorSystem])
  implicit lazy val exeCxt: ExecutionContextExecutor = system.dispatcher

  private val StatsDNameCount = "ambience.web.servlet.async.request"
  private val StatsDNameTime = "ambience.web.servlet.async.time"

  val vivaceMap: ConcurrentMap[Domain, ActorRef] = new ConcurrentHashMap[Domain, ActorRef]().asScala

  override def service(request: HttpServletRequest, dontUseThis: HttpServletResponse): Unit = {
    val start = System.currentTimeMillis

    StatsD.increment(StatsDNameCount, 1)
    log.debug(s"IN  ${request.getMethod} ${request.getPathInfo}" +
      Option(request.getQueryString).map("?" + _).getOrElse(""))

    // The encoding must be set before any parameter or body is read, so this comes ahead of
    // WebRequestBuilder.build.
    if (request.getCharacterEncoding == null) request.setCharacterEncoding("UTF-8")
    val asyncContext = request.startAsync
    // A timeout of zero disables the container's async timeout, so only a ReplyTimeoutException
    // ends a slow request.
    asyncContext.setTimeout(0)

    // recover runs before map, so error responses are written and timed by the same code as normal
    // ones.
    service(WebRequestBuilder.build(request)).recover {
      case error: ReplyTimeoutException =>
        StatsD.increment("ambience.web.servlet.async.timeout", 1)
        val choice = Option(request.getParameter(AsyncTimeout)).getOrElse("default")
        log.error(s"Timed out while waiting for reply (mode=$choice): $error")
        ErrorResponse(408, Some("Timed out while waiting for reply"))

      case exception: Exception =>
        log.error(s"Unexpected error while processing request: $exception", exception)
        ErrorResponse(500, Some(exception.getMessage))

    }.map { r: Response =>
      try {
        val response = asyncContext.getResponse.asInstanceOf[HttpServletResponse]

        log.debug(s"OUT ${request.getMethod} ${request.getPathInfo} ${r.code}")

        WebServlet.reply(request, response, r)

        asyncContext.complete()
        val stop = System.currentTimeMillis
        // Elapsed milliseconds are narrowed to Int for the StatsD timing.
        StatsD.timing(StatsDNameTime, (stop - start) toInt)
      } catch { case error: Exception =>
        log.error(s"Error sending async response for ${request.getRequestURL()}: $error")
        Try(asyncContext.complete())
        val stop = System.currentTimeMillis
        StatsD.timing(StatsDNameTime, (stop - start) toInt)
      }
    }
  }

  /**
   * This catches only exceptions thrown while dispatch builds its Future; a Future that later
   * fails is handled by the caller's recover.
   */
  def service(request: Request): Future[Response] =
    try {
      dispatch(request)
    } catch {
      case e: ExceptionResponse =>
        Future { e.getResponse }
      case e: Exception =>
        // The same errorId appears in the log line and in the client's message, so the two can be
        // matched.
        val errorId = uniqueId
        log.error(s"$errorId Uncaught exception: $e", e)
        Future {
          ErrorResponse(500, Some(s"Server error. Please check server log for $errorId"))
        }
    }

  protected def dispatch(request: Request): Future[Response]

  /** Halts processing and returns the error status code described by `code` */
  protected def halt(code: Int, msg: String) = throw new ExceptionResponse(code, Option(msg))

  /** Halts processing and returns the error status code described by `code` */
  protected def halt(code: Int) = throw new ExceptionResponse(code, None)

  /** Application support methods */

  protected def getToken(request: Request, optDomain: Option[Domain]): Token = {
    def authHeader: Option[String] =
      request.header("Authorization").flatMap { auth =>
        // Only headers starting with TokenPrefix count; with any other scheme the token falls back
        // to the elx.token parameter.
        if (auth startsWith TokenPrefix)
          Some(auth stripPrefix TokenPrefix)
        else
          None
      }

    def authParam: Option[String] = request.param("elx.token")

    // Try standard auth header, backup auth param
    authHeader orElse authParam match {
      case Some(token) => Token(token)
      // Thrown rather than returned; service turns it into a 401 response.
      case _ => throw new ExceptionResponse(401, Some("No Token"))
    }
  }

  def withCredentials[T](token: Token)(fn: Credentials => Future[Response]): Future[Response] = {
    // Credentials are resolved through the Vivace client for the token's own domain; a Left
    // becomes a 400 instead of a failed Future.
    val vivace = VivaceSettings.getVivaceClient(token.domain)

    getCredentials(vivace, token).flatMap {
      case Right(creds) => fn(creds)
      case Left(msg) => Future(ErrorResponse(400, Some(msg.msg)))
    }
  }
}

trait AsyncWebInterface {
  def service(request: Request): Future[Response]

  protected def dispatch(request: Request): Future[Response]

}
