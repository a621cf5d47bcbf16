/*
 * Servlet filter for use behind a load balancer that sets X-Forwarded-Proto: requests marked HTTP
 * get a 301 to the https form of their URL, while HTTPS, unmarked and unrecognised requests go on
 * down the chain. Settings are read in init: debug turns on logging of each redirect target, and
 * original-path names a request attribute whose value is used as the URL instead of the rebuilt
 * request URL plus query string.
 */
package com.alvator.http.server

import javax.servlet._, http.{HttpServletRequest, HttpServletResponse}

import com.alvator.arch.LoggingHelper2

/**
 * used with Amazon Elastic Load Balancer, 
 * (redirects non-secure protocol requests to https)
 */
class ElbHttpsFilter extends Filter with LoggingHelper2 {
	private var DEBUG = false
	private var ORIGINAL: Option[String] = None

	def init(config: FilterConfig) {
		DEBUG = Some("true") == HttpHelper.getParameter(config, "debug")
		ORIGINAL = HttpHelper.getParameter(config, "original-path")
		log.info("INIT debug=" + DEBUG)
	}

	def doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) = {
		val httpRequest = request.asInstanceOf[HttpServletRequest]
		val httpResponse = response.asInstanceOf[HttpServletResponse]
		// The value is upper-cased first, so "http" and "Http" also redirect.
		Option(httpRequest.getHeader("X-Forwarded-Proto")).map(_.toUpperCase) match {
			case None                    => chain.doFilter(request, response)
			case Some("HTTPS")           => chain.doFilter(request, response)
			case Some("HTTP")            =>
				val originalUrl = ORIGINAL match {
					case Some(attr) => String.valueOf(httpRequest.getAttribute(attr))
					case _ => httpRequest.getRequestURL.toString + Option(httpRequest.getQueryString).map("?" + _).getOrElse("")
				}

				val redirectTarget = originalUrl.replaceFirst("http", "https").replace("\n", "").replace("\r", "") // For preventing response splitting

				if(DEBUG) log.debug("Redirecting to " + redirectTarget)

				// 301 Moved Permanently
				httpResponse.setStatus(301)
				httpResponse.setHeader("Location", redirectTarget)
				httpResponse.setHeader("Connection", "close")
			case Some(protocol)          =>
				log.warn("Unexpected X-Forward-Proto: " + protocol)
				chain.doFilter(request, response)
		}
	}

	def destroy() {
		log.info("DESTROYED")
	}
}
