/*
 * Holds the Jetty helper shared by the servlet tests, and tests WebServlet, AsyncWebServlet,
 * DomainServlet, the request filters and JobLogResponse. Jetty.start mounts servlets on a loopback
 * port, lets a setup function add filters, and returns the base URL. send and fetch each make one
 * HttpURLConnection request and wrap it in Got, which reads the status, body and headers.
 * WebServletTest.base is one lazy server shared by every test, with each filter on its own path.
 */
package com.alvator.http.server

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.net.{HttpURLConnection, InetSocketAddress, URL}
import java.util.EnumSet
import java.util.zip.GZIPInputStream
import javax.servlet.{DispatcherType, Filter}
import javax.servlet.http.HttpServlet

import scala.collection.JavaConverters._
import scala.concurrent.Future

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.servlet.{FilterHolder, ServletContextHandler, ServletHolder}
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory

import com.alvator.TestServer
import com.alvator.api.ServiceAPI
import com.alvator.arch.{LoggingHelper2, MimeTypes, Path, enrichInputStream}
import com.alvator.arch.job._
import com.alvator.ask.ReplyTimeoutException

/** The embedded servlet container, and a plain HTTP client, for the servlet tests. */
object Jetty {
  def start(servlets: (String, HttpServlet)*)(setup: ServletContextHandler => Unit = _ => ()): String = {
    // Evaluated only to make TestServer start its actor system first.
    TestServer.system
    val server = new Server(new InetSocketAddress("127.0.0.1", 0))
    val ctx = new ServletContextHandler()
    // Async support is enabled on every holder, so any servlet can reply asynchronously.
    for ((path, s) <- servlets) { val h = new ServletHolder(s); h.setAsyncSupported(true); ctx.addServlet(h, path) }
    setup(ctx)
    server.setHandler(ctx)
    server.start()
    "http://127.0.0.1:" + server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort
  }

  class Got(c: HttpURLConnection) {
    val code: Int = c.getResponseCode
    val body: Array[Byte] = {
      val out = new ByteArrayOutputStream
      // At status 400 and above the body is read from the error stream, because getInputStream
      // throws there; a missing stream gives an empty body.
      Option(if (code < 400) c.getInputStream else c.getErrorStream).foreach(_.copyTo(out))
      out.toByteArray
    }
    def header(name: String): String = Option(c.getHeaderField(name)).getOrElse("")
    def cookies: List[String] = c.getHeaderFields.get("Set-Cookie").asScala.toList
    def text: String = new String(body, "UTF-8")
  }

  def fetch(url: String, headers: (String, String)*): Got = send("GET", url, null, headers: _*)

  def send(method: String, url: String, body: String, headers: (String, String)*): Got = {
    val c = new URL(url).openConnection.asInstanceOf[HttpURLConnection]
    // Redirects are not followed, so the ELB test can see the 301 and its Location header.
    c.setInstanceFollowRedirects(false)
    c.setRequestMethod(method)
    headers.foreach(h => c.setRequestProperty(h._1, h._2))
    // A null body sends nothing; otherwise output is enabled before writing, as HttpURLConnection
    // requires.
    if (body != null) { c.setDoOutput(true); c.getOutputStream.write(body.getBytes("UTF-8")) }
    new Got(c)
  }
}

class Web extends WebServlet with LoggingHelper2 {
  protected def dispatch(r: Request): Response = r.path.toString match {
    // Repeats "x" n times (default 1), so the reply size can fall on either side of the gzip
    // threshold.
    case "/text"   => TextResponse("x" * r.param("n").getOrElse("1").toInt)
    case "/json"   => JSONResponse(Map("a" -> 1))
    case "/cookie" => OkResponse.copy(cookies = Map("keep" -> "v", "gone" -> ""))
    case "/halt"   => halt(409, "busy")
    case "/boom"   => throw new IllegalStateException("boom")
  }
}

class Async extends AsyncWebServlet with LoggingHelper2 {
  protected def dispatch(r: Request): Future[Response] = r.path.toString match {
    case "/halt" => halt(409, "busy")
    case "/boom" => throw new IllegalStateException("boom")
    // ReplyTimeoutException is the failure that the servlet must turn into 408.
    case "/late" => Future.failed(new ReplyTimeoutException("late"))
  }
}

class Dom extends DomainServlet with LoggingHelper2 {
  protected def dispatch(r: Request): Response = OkResponse
}

object WebServletTest {
  lazy val base = Jetty.start("/web/*" -> new Web, "/async/*" -> new Async, "/dom/*" -> new Dom,
      "/acc/*" -> new Web, "/delay/*" -> new Web, "/elb/*" -> new Web) { ctx =>
    def filter(f: Filter, path: String, params: (String, String)*) = {
      val h = new FilterHolder(f)
      params.foreach(p => h.setInitParameter(p._1, p._2))
      ctx.addFilter(h, path, EnumSet.of(DispatcherType.REQUEST))
    }
    // Context-wide parameters: DelayFilter takes "ms" from here, AccessFilter's own threshold wins.
    ctx.setInitParameter("ms", "500")
    ctx.setInitParameter("threshold", "100000")
    // A threshold of -1 is below any elapsed time, so the ELAPSED line that the access test waits
    // for is expected on every request.
    filter(new AccessFilter, "/acc/*", "debug" -> "true", "threshold" -> "-1")
    filter(new DelayFilter, "/delay/*")
    filter(new ElbHttpsFilter, "/elb/*")
  }
}

class WebServletTest {
  import Jetty.fetch, WebServletTest.base

  @Test def gzipAboveThresholdWhenAccepted(): Unit = {
    val big = fetch(s"$base/web/text?n=2000", "Accept-Encoding" -> "gzip")
    assertEquals("gzip", big.header("Content-Encoding"))
    assertEquals(2000, new GZIPInputStream(new ByteArrayInputStream(big.body)).readAllBytes.length)
    assertEquals("text/plain;charset=utf-8", big.header("Content-Type").toLowerCase.replace(" ", ""))
    // A 1024-byte reply stays uncompressed, so the threshold lies above it; without
    // Accept-Encoding even 2000 bytes stay plain.
    assertEquals("", fetch(s"$base/web/text?n=1024", "Accept-Encoding" -> "gzip").header("Content-Encoding"))
    val plain = fetch(s"$base/web/text?n=2000")
    assertEquals(("", "x" * 2000), (plain.header("Content-Encoding"), plain.text))
  }

  @Test def jsonIsNotCached(): Unit = {
    val json = fetch(s"$base/web/json")
    // JSON replies must forbid caching, while plain text carries no Cache-Control.
    assertEquals(("""{"a":1}""", "no-store", "no-cache"), (json.text, json.header("Cache-Control"), json.header("Pragma")))
    assertEquals("", fetch(s"$base/web/text").header("Cache-Control"))
  }

  @Test def cookiesSetAndDeleted(): Unit = {
    val cookies = fetch(s"$base/web/cookie").cookies
    val keep = cookies.find(_.startsWith("keep=v")).get
    // The kept cookie applies to the whole site, is hidden from scripts and has no expiry; the
    // deleted one expires at the epoch.
    assertTrue(keep, keep.contains("Path=/") && keep.contains("HttpOnly") && !keep.contains("Expires"))
    assertTrue(cookies.toString, cookies.exists(c => c.startsWith("gone=") && c.contains("Expires=Thu, 01-Jan-1970")))
  }

  @Test def haltAndUncaughtException(): Unit =
    for (p <- Seq("web", "async")) {
      val halted = fetch(s"$base/$p/halt")
      assertEquals((409, "busy"), (halted.code, halted.text))
      val boom = fetch(s"$base/$p/boom")
      assertEquals(500, boom.code)
      // The 500 body gives only an eight-character reference for the log and no exception text.
      assertTrue(boom.text, boom.text.matches("Server error. Please check server log for \\w{8}"))
    }

  @Test def asyncReplyTimeoutIs408(): Unit = {
    val late = fetch(s"$base/async/late")
    assertEquals((408, "Timed out while waiting for reply"), (late.code, late.text))
  }

  @Test def domainServletRefusesUnauthenticated(): Unit =
    assertEquals(403, fetch(s"$base/dom/x").code)

  @Test def accessFilterLogsStatusAndElapsed(): Unit = {
    val logged = new ListAppender[ILoggingEvent]
    logged.start()
    // A list appender on the filter's logger captures its formatted messages.
    LoggerFactory.getLogger(classOf[AccessFilter]).asInstanceOf[Logger].addAppender(logged)
    assertEquals(409, fetch(s"$base/acc/halt?q=1").code)
    def lines = logged.synchronized(logged.list.asScala.map(_.getFormattedMessage).toList)
    // The client has its reply before the filter logs it.
    for (_ <- 1 to 50 if lines.size < 2) Thread.sleep(20)
    // The request line joins OUT with the method, status, path and query, separated by bars.
    assertTrue(lines.toString, lines.contains("OUT GET|409|/acc/halt|q=1") && lines.exists(_.startsWith("ELAPSED: ")))
  }

  @Test def delayFilterSparesConditionalGets(): Unit = {
    def millis(headers: (String, String)*) = {
      val start = System.nanoTime
      assertEquals(200, fetch(s"$base/delay/text", headers: _*).code)
      (System.nanoTime - start) / 1000000
    }
    // A plain GET waits at least the 500 ms set for the context; a request with If-None-Match
    // skips the delay.
    assertTrue(millis() >= 500)
    assertTrue(millis("If-None-Match" -> "\"v1\"") < 500)
  }

  @Test def elbRedirectsHttpAndPassesHttps(): Unit = {
    val redirect = fetch(s"$base/elb/text?n=1", "X-Forwarded-Proto" -> "http")
    assertEquals(301, redirect.code)
    // The redirect changes only the scheme and keeps host, port, path and query; the proto header
    // is matched without regard to case.
    assertEquals(base.replace("http:", "https:") + "/elb/text?n=1", redirect.header("Location"))
    val passed = fetch(s"$base/elb/text?n=1", "X-Forwarded-Proto" -> "HTTPS")
    assertEquals((200, "x"), (passed.code, passed.text))
  }

  @Test def jobLogHeaders(): Unit = {
    val log = JobLog(List(JobMimeType(MimeTypes.ZIP), JobPageCount(3), JobResult("/out/1"), JobResult("/out/2"),
      JobException(ExceptionInfo("IOException", "disk full"))))
    val h = JobLogResponse.buildHeaders(Path("/logs/job1"), ServiceAPI.Response(200), log).headers
    // Only the last JobResult is kept, the exception joins class and message with a space, and the
    // status code is 1; elapsed time is left out because it varies.
    assertEquals(Map("X-elxjob.MimeType" -> "application/zip", "X-elxjob.PageCount" -> "3", "X-elxjob.Result" -> "/out/2",
      "X-elxjob.Exception" -> "IOException disk full", "X-elxjob.StatusCode" -> "1", "X-elxjob.LogFile" -> "/logs/job1"),
      h - "X-elxjob.ElapsedTime")
  }
}
