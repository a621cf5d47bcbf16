/*
 * Servlet filter that holds each GET request without If-Modified-Since or If-None-Match for a
 * configured number of milliseconds, then passes every request down the chain.
 */
package com.alvator.http.server

import com.alvator.arch.LoggingHelper
import javax.servlet._
import javax.servlet.http.HttpServletRequest

// delays unconditional GET requests by ms milliseconds
class DelayFilter extends Filter with LoggingHelper {
	var ms: Int = _
	def init(config: FilterConfig) {
		// A missing ms parameter gives 1000; a non-numeric value makes toInt throw during init.
		ms = HttpHelper.getParameter(config, "ms").map(_.toInt).getOrElse(1000)
	}
	def doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
		val httpRequest = request.asInstanceOf[HttpServletRequest]
		if (httpRequest.getMethod.toUpperCase == "GET") {
			val h1 = Option(httpRequest.getHeader("If-Modified-Since")).isDefined
			val h2 = Option(httpRequest.getHeader("If-None-Match")).isDefined
			if (!h1 && !h2)
				Thread.sleep(ms)
		}
		chain.doFilter(request, response)
	}
	def destroy() {}
}
