/*
 * Declares the asynchronous request-to-response contract that AsyncService's receive dispatches
 * to.
 */
package com.alvator.arch

import scala.concurrent.Future

import com.alvator.api._
import ServiceAPI._

trait AsyncMethodHandler {
   
   protected def dispatch(request: Request): Future[Response]
}
