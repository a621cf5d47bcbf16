/*
 * Mounts a target servlet and a ProxyServlet in Jetty, the proxy twice: under /proxy behind a
 * filter that signs the request in as admin, and under /open with no filter. The target must
 * receive the method, decoded path, query, content type and body, with the session token in place
 * of the client's Authorization header. The reply must keep its status and body, drop X-Powered-By
 * and name the proxy class in X-Elx.Proxy. The open mount gets 403.
 */
package com.alvator.http

import java.util.EnumSet
import javax.servlet._
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

import org.eclipse.jetty.servlet.FilterHolder
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.arch.enrichInputStream
import com.alvator.arch.security.Authentication
import com.alvator.http.server.{Jetty, ProxyServlet}

/** The proxied server: answers 201 with what it was sent. */
class Target extends HttpServlet {
  override def service(req: HttpServletRequest, resp: HttpServletResponse): Unit = {
    val body = new java.io.ByteArrayOutputStream
    req.getInputStream.copyTo(body)
    resp.setStatus(201)
    resp.addHeader("X-Powered-By", "target")
    resp.addHeader("X-Kept", "yes")
    // Puts everything on one line so that a single regex in the test can check it.
    resp.getOutputStream.write(s"${req.getMethod} ${req.getPathInfo}?${req.getQueryString} ${req.getHeader("Authorization")} ${req.getContentType} $body".getBytes("UTF-8"))
  }
}

class Front extends ProxyServlet { def proxyTarget() = Some(ProxyTest.base + "/target") }

/** Signs the request in, as the program's authentication does before the servlets run. */
class AsAdmin extends Filter {
  def init(config: FilterConfig): Unit = ()
  def destroy(): Unit = ()
  def doFilter(req: ServletRequest, resp: ServletResponse, chain: FilterChain): Unit =
    Authentication.withCredentials(TestServer.admin)(chain.doFilter(req, resp))
}

object ProxyTest {
  lazy val base = Jetty.start("/target/*" -> new Target, "/proxy/*" -> new Front, "/open/*" -> new Front) { ctx =>
    ctx.addFilter(new FilterHolder(new AsAdmin), "/proxy/*", EnumSet.of(DispatcherType.REQUEST))
  }
}

class ProxyTest {
  import ProxyTest.base

  @Test def proxiesBodyStatusAndFilteredHeaders(): Unit = {
    val got = Jetty.send("POST", s"$base/proxy/a%20b?x=1", "hello", "Authorization" -> "Basic abc", "Content-Type" -> "text/plain")
    assertEquals(201, got.code)
    assertTrue(got.text, got.text.matches("POST /a b\\?x=1 default:admin-token text/plain.* hello"))
    assertEquals(("yes", "", "Front"), (got.header("X-Kept"), got.header("X-Powered-By"), got.header("X-Elx.Proxy")))
  }

  @Test def refusesUnauthenticated(): Unit =
    assertEquals(403, Jetty.fetch(s"$base/open/a").code)
}
