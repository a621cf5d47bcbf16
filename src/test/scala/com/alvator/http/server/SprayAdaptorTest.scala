/*
 * Serves AsyncWebServlets through SprayAdaptor actors bound to a free port and checks the replies
 * with the Jetty client. The tests cover the greeting servlet, a servlet whose future always
 * fails, and a Rest servlet that passes JSON bodies to a Keeper actor through RESTProxy, asking on
 * PUT and telling on POST. The last test builds SprayRequests directly, with no server.
 */
package com.alvator.http.server

import java.net.ServerSocket
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import scala.concurrent.Future
import scala.util.Try

import akka.actor.{Actor, ActorSystem, Props}
import org.junit.Assert._
import org.junit.Test
import spray.can.Http
import spray.http.{HttpCookie, HttpRequest, Uri}
import spray.http.HttpHeaders.Cookie

import com.alvator.TestServer
import com.alvator.arch.{Elixir, LoggingHelper2, Path}

// The README's example, word for word.
class Hello extends AsyncWebServlet with LoggingHelper2 {
  protected def dispatch(request: Request) =
    Future(TextResponse("Hello " + request.param("name").getOrElse("world")))
}

/** A JSON body asked of the actor on PUT, told to it on POST. */
class Rest(proxy: RESTProxy) extends AsyncWebServlet with LoggingHelper2 {
  protected def dispatch(request: Request) =
    if (request.method == "POST") Future(proxy.post(request)) else proxy.get(request)
}

/** A servlet whose every reply fails. */
class Failing extends AsyncWebServlet with LoggingHelper2 {
  protected def dispatch(request: Request) = Future.failed(new IllegalStateException("boom"))
}

/** Answers each message with what it got, and keeps it. */
class Keeper(got: LinkedBlockingQueue[Any]) extends Actor {
  def receive = { case msg => got.put(msg); sender ! Map("got" -> msg) }
}

class SprayAdaptorTest {
  TestServer.system
  /**
   * Port 0 lets the system choose a free port; the socket is closed at once so the adaptor can
   * bind that port.
   */
  val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  /** Sends once the adaptor has bound its port. */
  def send(method: String, path: String, body: String = null): Jetty.Got =
    (1 to 100).view.map { _ => Thread.sleep(100)
      // Tries up to 100 times, 100 ms apart. The view makes the tries lazy, so find stops at the
      // first request that connects, and if no request ever connects, get throws
      // NoSuchElementException.
      Try(Jetty.send(method, s"http://127.0.0.1:$port$path", body, "Content-Type" -> "application/json; charset=UTF-8"))
    }.find(_.isSuccess).get.get

  @Test def servesTheReadmeExample(): Unit = {
    val system = Elixir.get[ActorSystem]            // registered by Server.start
    val adaptor = system.actorOf(Props(new SprayAdaptor(new Hello)))
    adaptor ! Http.Bind(adaptor, "127.0.0.1", port)

    val got = send("GET", "/hi?name=spray")
    assertEquals((200, "Hello spray"), (got.code, got.text))
    assertTrue(got.header("Content-Type"), got.header("Content-Type").startsWith("text/plain; charset=UTF-8"))
  }

  @Test def aFailedReplyIsAnsweredWithAnError(): Unit = {
    val adaptor = TestServer.system.actorOf(Props(new SprayAdaptor(new Failing)))
    adaptor ! Http.Bind(adaptor, "127.0.0.1", port)
    val got = send("GET", "/")
    assertEquals((500, "boom"), (got.code, got.text))
  }

  @Test def restProxyAsksAndTellsAnActor(): Unit = {
    val got = new LinkedBlockingQueue[Any]
    val system = TestServer.system
    val adaptor = system.actorOf(Props(new SprayAdaptor(new Rest(new RESTProxy(system, system.actorOf(Props(new Keeper(got))))))))
    adaptor ! Http.Bind(adaptor, "127.0.0.1", port)

    val asked = send("PUT", "/", """{"n":"é"}""")
    // Whitespace is removed before comparing so only the JSON content counts; the é checks UTF-8
    // both in and out.
    assertEquals((200, """{"got":{"n":"é"}}"""), (asked.code, asked.text.replaceAll("\\s", "")))
    assertEquals(Map("n" -> "é"), got.poll(5, TimeUnit.SECONDS))
    // A told message gets an empty 200 without waiting for the actor's answer.
    assertEquals((200, ""), { val told = send("POST", "/", """{"n":2}"""); (told.code, told.text) })
    // JSON numbers reach the actor as BigInt.
    assertEquals(Map("n" -> BigInt(2)), got.poll(5, TimeUnit.SECONDS))
  }

  @Test def pathCookiesAndRepeatedParametersReachTheServletAsSent(): Unit = {
    val request = SprayRequest(HttpRequest(uri = Uri("/?tag=a&tag=b&tag=c"), headers = List(Cookie(HttpCookie("a", "1")))), None)
    assertEquals((Some("1"), Seq("a", "b", "c")), (request.cookie("a"), request.params("tag")))
    // A plus in the path stays a plus, while %20 becomes a space.
    assertEquals(Path("/a+b c"), SprayRequest(HttpRequest(uri = Uri("/a+b%20c")), None).path)
  }
}
