/*
 * Tests how AuthUtil.buildCredentials picks the user of a request. The shared vivace setup adds
 * alice, opens SignIn to everyone, retries a login until it succeeds, and registers the anonymous
 * session. The order checked is: elx.token.default cookie, elx.token cookie, elx.token parameter,
 * Basic header, a bare token in Authorization, then anonymous. Foreign-domain tokens, tokens
 * without a session and Basic headers that do not decode are passed over.
 */
package com.alvator.http.server

import java.util.Base64
import javax.security.auth.Subject

import scala.util.Try

import akka.util.ByteString
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.IdentityAPI.Login
import com.alvator.api.IdentitySettings
import com.alvator.api.ServiceAPI.{Request, Response}
import com.alvator.api.UserGroupAPI.{AddUser, Function, PutFunction, User}
import com.alvator.api.VivaceSettings.{DefaultTimeout, getVivaceClient, waitFor}
import com.alvator.arch.{Domain, Path, Token}
import com.alvator.arch.security.{CredentialsUtil, DomainPrincipal, TokenPrincipal}
import com.alvator.ask._

object AuthUtilTest {
  val domain = TestServer.domain
  lazy val vivace = {
    TestServer.system
    val ug = TestServer.userGroups()
    waitFor(ug ? AddUser(TestServer.admin, User("alice", false, true, false, Set(), "a@x.org"), "Secret#123x"))
    ug ! PutFunction(TestServer.admin, Function("SignIn", Set("*")))
    val id = IdentitySettings.getIdentityRoot
    var tries = 0
    // PutFunction is sent without waiting, so logins are retried up to 50 times, 100 ms apart,
    // until SignIn has taken effect.
    while (tries < 50 && Try(waitFor(id ? Login(domain, "alice", "Secret#123x"))).isFailure) { Thread.sleep(100); tries += 1 }
    // the shared anonymous session, which makes anonymous access possible
    val anon = new Subject
    anon.getPrincipals.add(DomainPrincipal(domain.name))
    anon.getPrincipals.add(TokenPrincipal(Token(domain, "anonymous")))
    CredentialsUtil.registerToken(getVivaceClient(domain), anon)
    getVivaceClient(domain)
  }
  /**
   * Gets a token for the named user through getAdminCredentials, with no password, so a, b, c and
   * e need no account set up.
   */
  def session(user: String): Token = CredentialsUtil.getAdminCredentials(vivace, user, domain).token

  def request(headers: Map[String, String] = Map(), cookies: Map[String, String] = Map(), params: Map[String, String] = Map()) =
    // Every parameter becomes a sequence holding one value.
    Request(Path("/app/s"), "GET", Path("/app"), Path("/s"), None, None, headers, cookies,
            params.mapValues(Seq(_)), ByteString.empty, "127.0.0.1")

  def user(req: Request): String = waitFor(AuthUtil.buildCredentials(req, domain)).get.username

  def basic(s: String) = Map("Authorization" -> ("Basic " + Base64.getEncoder.encodeToString(s.getBytes("UTF-8"))))
}

class AuthUtilTest {
  import AuthUtilTest._
  // Forces the lazy setup when the test class is built.
  vivace

  @Test def sourcesAreTriedInTheirOrder(): Unit = {
    val (a, b, c, e) = (session("a"), session("b"), session("c"), session("e"))
    val cookies = Map("elx.token.default" -> a.toString, "elx.token" -> b.toString)
    val params = Map("elx.token" -> c.toString)
    val auth = basic("alice:Secret#123x")
    assertEquals("a", user(request(auth, cookies, params)))
    assertEquals("b", user(request(auth, cookies - "elx.token.default", params)))
    assertEquals("c", user(request(auth, Map(), params)))
    assertEquals("alice", user(request(auth)))
    assertEquals("e", user(request(Map("Authorization" -> e.toString))))
    val anon = waitFor(AuthUtil.buildCredentials(request(), domain)).get
    assertTrue(anon.username == "anonymous" && anon.isAnon)
  }

  @Test def tokenOfAnotherDomainOrWithoutSessionIsIgnored(): Unit = {
    // Uses the value of a live session but tags it with another domain.
    val other = Token(Domain("other"), session("a").value).toString
    val cookies = Map("elx.token.default" -> Token(domain, "gone").toString, "elx.token" -> other)
    assertEquals("c", user(request(Map(), cookies, Map("elx.token" -> session("c").toString))))
  }

  @Test def badBasicHeaderIsIgnored(): Unit = {
    // "alice" has no colon and "%%%%" is not Base64, so both fall through to anonymous.
    assertEquals("anonymous", user(request(basic("alice"))))
    assertEquals("anonymous", user(request(Map("Authorization" -> "Basic %%%%"))))
  }

  @Test def authResponseHandsTheTokenBack(): Unit = {
    val token = session("a")
    val headers = AuthUtil.authResponse(token, Response(200)).headers
    // The token comes back under both names that the request side reads as cookies.
    assertEquals(Map("elx.token" -> token.toString, "elx.token.default" -> token.toString), headers)
  }
}
