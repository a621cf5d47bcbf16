/*
 * Mixes into an actor so that each authenticated request is passed to dispatch under its
 * credentials, and the eventual reply or failure is sent back to the original sender. Failures
 * become the exception's own response, or a 400 error carrying the exception's class and message.
 * Shutdown messages go to handleShutdown.
 */
package com.alvator.arch

import scala.concurrent.Future
import scala.util.{Success, Failure}

import akka.actor.Actor

import com.alvator.api._
import AmbienceSettings._
import ServiceAPI._
import com.alvator.arch.security.Authentication
import com.alvator.http.server.{ErrorResponse, ExceptionResponse}

trait AsyncService {
  _: Actor with AsyncMethodHandler with ShutdownHandler with LoggingMixin =>
  
  def receive(): PartialFunction[Any, Unit] = {
    case AuthenticatedRequest(creds, request)  =>
      val exeCxt = context.dispatcher
      // Captures the sender now, because the completion callback runs later, when sender may refer
      // to a different message.
      val replyTo = sender
      try {
        Authentication.withCredentials(creds) {
          dispatch(request).onComplete {
              case Success(reply) => 
                replyTo ! reply  
              case Failure(ex) =>
                log.error(() => request.method + " " + request.path + " " + ex, ex)
                ex match {
                  case e: ExceptionResponse => replyTo ! e.getResponse
                  case _ => replyTo ! ErrorResponse(400, exceptionInfo(ex))
                }
          } (exeCxt)
        }
      } catch {
        // Catches failures thrown synchronously by authentication or by dispatch itself, before
        // any future exists.
        case e: ExceptionResponse => replyTo ! e.getResponse
        case e: Exception => replyTo ! ErrorResponse(400, exceptionInfo(e))
      }
      
    case Shutdown => handleShutdown 
  }

  protected def dispatch(request: Request): Future[Response]

  private def exceptionInfo(ex: Throwable): Option[String] = {
    // For example, a NullPointerException with no message yields just its class name, with no
    // colon appended.
    val info = ex.getClass.getName + Option(ex.getMessage).map(":" + _).getOrElse("") 
    ex match {
      case e:NumberFormatException => log.error(() => info, e)
      case e:NullPointerException => log.error(() => info, e)
      case e:ClassCastException => log.error(() => info, e)
      case e:Error => log.error(() => info, e)
      case _ => log.error(() => info)
    }
    Some(info)      
  }

}
