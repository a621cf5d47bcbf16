/*
 * Routes each request by its HTTP method name to one of five overridable handlers, which answer
 * NotFoundResponse unless overridden.
 */
package com.alvator.http.server

trait SimpleMethodHandler {

    protected def dispatch (request: Request): Response = request.method match {
        case "HEAD" => head (request)
        case "GET" => get (request)
        case "PUT" => put (request)
        case "POST" => post (request)
        case "DELETE" => delete (request)
        // Matching is exact and case-sensitive, so "get" or "OPTIONS" gets
        // MethodNotAllowedResponse instead of a handler.
        case _ => MethodNotAllowedResponse
    }

    protected def head (request: Request) = NotFoundResponse

    protected def get (request: Request) = NotFoundResponse

    protected def put (request: Request) = NotFoundResponse

    protected def post (request: Request) = NotFoundResponse

    protected def delete (request: Request) = NotFoundResponse

}
