/*
 * Wraps each response so the status the downstream chain sets can be recorded, times that chain,
 * and logs the incoming request, outgoing status and slow requests according to flags read once in
 * init.
 */
package com.alvator.http.server

import com.alvator.arch._
import com.alvator.http.server.HttpHelper._

import javax.servlet._
import javax.servlet.http._

/**
  * Filter that logs incoming requests, the status of outgoing responses,
  * and requests taking longer than the configured threshold (in ms).
  */
class AccessFilter extends Filter with LoggingHelper {
	private var DEBUG_IN = false
	private var DEBUG = false
	private var THRESHOLD = 5000
	
	def init(config: FilterConfig) {
		DEBUG_IN = Some("true") == getParameter(config, "debug-in")
		DEBUG = Some("true") == getParameter(config, "debug")
		// A threshold value that is not an integer makes toInt throw, so init fails.
		THRESHOLD = getParameter(config, "threshold") map { _.toInt } getOrElse 5000
	}
	
	def doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
		val httpRequest = request.asInstanceOf[HttpServletRequest]
		val httpResponse = response.asInstanceOf[HttpServletResponse]
		// Only status changes made through this wrapper are seen, so the wrapper, not the raw
		// response, must go down the chain.
		val wrapper = new ResponseWrapper(httpResponse)
		
		if (DEBUG_IN) info("IN " + httpRequest.getMethod + "|0|" + httpRequest.getRequestURI + "|" + httpRequest.getQueryString)
		val start = System.currentTimeMillis
		// If the chain throws, neither the OUT line nor the elapsed time is logged.
		chain.doFilter(request, wrapper)
		val stop = System.currentTimeMillis
		if (DEBUG) info("OUT " + httpRequest.getMethod + "|" + wrapper.status + "|" + httpRequest.getRequestURI + "|" + httpRequest.getQueryString)
		// The comparison is strict: 5000 ms with the default threshold is not logged, but 5001 ms
		// is.
		if (stop - start > THRESHOLD) info("ELAPSED: " + (stop - start))
	}
	
	def destroy() = info("DESTROYED")
	
	// Records the status code set on the response so it can be logged
	private class ResponseWrapper(val response: HttpServletResponse) extends HttpServletResponseWrapper(response) {
		/**
		 * Starts at 200 so a response whose status is never set is logged as 200.
		 */
		private var _status = 200
		
		override def sendError(sc: Int) {
			_status = sc
			super.sendError(sc)
		}
		
		override def sendError(sc: Int, msg: String) {
			_status = sc
			super.sendError(sc, msg)
		}
		
		override def setStatus(sc: Int) {
			_status = sc
			super.setStatus(sc)
		}
		
		def status = _status
	}
}
