/*
 * Asks a fresh UserService actor with AuthenticatedRequests and checks how AsyncService turns
 * handler results into Responses. The signed-in user reaches GET, an unhandled method gets 405, a
 * failed future gives 400 with the exception's class and message, and an ExceptionResponse thrown
 * outright keeps its code and text. FutureServiceHelper is called directly and must bind the
 * credentials while its handler runs, then clear them.
 */
package com.alvator.http.server

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration._

import akka.actor.{Actor, Props}
import akka.pattern.ask
import akka.util.ByteString
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.ServiceAPI
import com.alvator.api.ServiceAPI.AuthenticatedRequest
import com.alvator.api.ShutdownHandler
import com.alvator.arch.{AsyncService, LoggingHelper2, Path}
import com.alvator.arch.security.Authentication

object Req {
  def apply(method: String): Request =
    // A bare request to the root with empty maps and body; only the method changes from call to
    // call.
    ServiceAPI.Request(Path("/"), method, Path(Nil), Path(Nil), None, None, Map(), Map(), Map(), ByteString.empty, "127.0.0.1")
}

/** An actor service: GET answers the signed-in user, POST fails, PUT halts. */
class UserService extends Actor with AsyncService with AsyncTraditionalMethodHandler with ShutdownHandler with LoggingHelper2 {
  implicit def exeCxt: ExecutionContext = context.dispatcher
  override protected def get(r: Request) = { val user = Authentication.username; Future(TextResponse(user)) }
  override protected def post(r: Request) = Future(throw new IllegalArgumentException("bad input"))
  override protected def put(r: Request) = throw new ExceptionResponse(409, Some("busy"))
}

class AsyncServiceTest {
  val system = TestServer.system

  def call(method: String): Response = {
    // Every call makes a new actor, so no state carries over from one case to the next.
    val service = system.actorOf(Props[UserService])
    Await.result((service ? AuthenticatedRequest(TestServer.user("ann"), Req(method)))(5.seconds).mapTo[Response], 5.seconds)
  }

  @Test def answersAuthenticatedRequest(): Unit = {
    assertEquals("ann", call("GET").bytes.utf8String)
    assertEquals(405, call("OPTIONS").code)
  }

  @Test def failuresBecomeErrorReplies(): Unit = {
    val failed = call("POST")
    assertEquals((400, "java.lang.IllegalArgumentException:bad input"), (failed.code, failed.bytes.utf8String))
    val halted = call("PUT")
    assertEquals((409, "busy"), (halted.code, halted.bytes.utf8String))
  }

  @Test def futureServiceHelperBindsCredentials(): Unit = {
    val service = new FutureServiceHelper with AsyncTraditionalMethodHandler {
      implicit def exeCxt: ExecutionContext = system.dispatcher
      override protected def get(r: Request) = Future.successful(TextResponse(credentials.value.username))
    }
    val reply = Await.result(service.service(TestServer.user("bob"), Req("GET")), 5.seconds)
    assertEquals("bob", reply.bytes.utf8String)
    assertNull(service.credentials.value)
  }
}
