package com.alvator.http.server

import com.alvator.arch.Credentials
import scala.concurrent.Future

/**
 * A web request handling function that will eventually return a response.
 * Its input is a set of `Credentials` and a `Request` and its output
 * is a Future wrapping a `Response`.
 */
trait FutureService {
  /**
   * Credentials arrive per call rather than from shared state.
   */
  def service(creds: Credentials, request: Request): Future[Response]
}
