/*
 * Base servlet for proxies. An authenticated request goes to Proxy.handle with the subclass's
 * target and the simple class name as the proxy id. An unauthenticated request gets a 403, and an
 * undefined target gets a 503.
 */
package com.alvator.http.server

import javax.servlet.http._

import com.alvator.arch.LoggingHelper
import com.alvator.arch.security.AuthenticationInfo
import com.alvator.http.Proxy

abstract class ProxyServlet extends HttpServlet with AuthenticationInfo with LoggingHelper {
  def proxyTarget(): Option[String]
  /**
   * Last segment of the class name, so com.alvator.x.FooProxy gives FooProxy.
   */
  val proxyId = getClass.getName.split("\\.").last

  override def service(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    if (isAuthenticated) {
      // This must happen before anything reads parameters, or they decode with the container
      // default instead.
      if (request.getCharacterEncoding == null) request.setCharacterEncoding("UTF-8")
      proxyTarget() match {
        case Some(target) => Proxy.handle(proxyId, request, response, target)
        case None =>
          warn(s"Can't proxy ${request.getPathInfo} because target undefined")
          response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Proxy target undefined")
      }
    } else {
      warn(s"Unauthenticated access to:${request.getPathInfo}")
      response.sendError(HttpServletResponse.SC_FORBIDDEN, s"Forbidden by ${getClass.getName}")
    }
  }
}
