/*
 * Maps an exact request-method string to one of five overridable hooks that each answer 404 by
 * default, and answers 405 for any other method.
 */
package com.alvator.http.server

trait TraditionalMethodHandler {
  /**
   * Matching is case-sensitive, so requests from WebRequestBuilder work because it upper-cases the
   * method first.
   */
  protected def dispatch(request:Request) = request.method match {
    case "HEAD"   => head(request)
    case "GET"    => get(request)
    case "PUT"    => put(request)
    case "POST"   => post(request)
    case "DELETE" => delete(request)
    case _        => MethodNotAllowedResponse
  }

  protected def head(request:Request)   : Response = NotFoundResponse
  protected def get(request:Request)    : Response = NotFoundResponse
  protected def put(request:Request)    : Response = NotFoundResponse
  protected def post(request:Request)   : Response = NotFoundResponse
  protected def delete(request:Request) : Response = NotFoundResponse
}
