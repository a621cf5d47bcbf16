package com.alvator.http.server

import com.alvator.arch._

import scala.concurrent._

/**
  * Dispatches a request by its HTTP method to an overridable handler.
  * Handlers not overridden answer with NotFoundResponse; unknown methods
  * answer with MethodNotAllowedResponse.
  */
trait AsyncTraditionalMethodHandler extends AsyncMethodHandler {
	
	/**
	 * Every Future(...) here runs on this context.
	 */
	implicit def exeCxt: ExecutionContext
	
	/**
	 * Matching is case-sensitive: "get" or "OPTIONS" gets MethodNotAllowedResponse.
	 */
	protected def dispatch(request: Request): Future[Response] = request.method match {
		case "HEAD"    ⇒ head(request)
		case "GET"     ⇒ get(request)
		case "PUT"     ⇒ put(request)
		case "POST"    ⇒ post(request)
		case "DELETE"  ⇒ delete(request)
		case _         ⇒ Future(MethodNotAllowedResponse)
	}
	
	/**
	 * HEAD is not derived from get, so overriding get alone leaves HEAD answering
	 * NotFoundResponse.
	 */
	protected def head(request: Request): Future[Response] = Future(NotFoundResponse)
	
	protected def get(request: Request): Future[Response] = Future(NotFoundResponse)
	
	protected def put(request: Request): Future[Response] = Future(NotFoundResponse)
	
	protected def post(request: Request): Future[Response] = Future(NotFoundResponse)
	
	protected def delete(request: Request): Future[Response] = Future(NotFoundResponse)
}
