/*
 * Gives logging actions a credentials requirement and fail helpers that log a warning, then throw
 * an HTTP error response.
 */
package com.alvator.identity.action

import com.alvator.arch.{Credentials, LoggingMixin}
import com.alvator.http.server.ExceptionResponse

trait ActionHelper {
  this: LoggingMixin =>

  def credentials: Credentials

  /**
   * Shorthand that fails with status code 400.
   */
  protected def fail(msg: String): Nothing =
    fail(400, msg);

  protected def fail(code: Int, msg: String): Nothing = {
    log.warn(msg)
    throw new ExceptionResponse(code, Option(msg))
  }

}
