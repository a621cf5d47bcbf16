package com.alvator.http.server

import com.alvator.arch.{AsyncMethodHandler, Credentials}
import scala.concurrent.Future
import scala.util.DynamicVariable

/**
 * The credentials binding lasts only while dispatch runs; Future callbacks on other threads may
 * not see creds.
 */
trait FutureServiceHelper extends FutureService {  _: AsyncMethodHandler ⇒
  /**
   * The credentials to use.
   */
  val credentials: DynamicVariable[Credentials] = new DynamicVariable(null)
  /**
   * The `service` method manages the credentials while dispatching
   * requests and returns a `Future`[`Response`].
   */
  override def service(creds: Credentials, request: Request): Future[Response] = credentials.withValue(creds) { dispatch(request) }
}
