package com.alvator

import scala.concurrent.{ExecutionContext, Future}

import akka.actor.ActorRef
import akka.pattern.AskTimeoutException
import akka.util.Timeout

/**
 * Typed request and reply between actors: a `Replyable[T]` sent with `?` gives a `Future[T]`,
 * which fails with `ReplyTimeoutException` when no reply comes within the timeout.
 */
package object ask {

  implicit class ReplyActorRef(val ref: ActorRef) extends AnyVal {
    def ?[T](msg: Replyable[T])(implicit timeout: Timeout): Future[T] = ?(msg, timeout)

    def ?[T](msg: Replyable[T], timeout: Timeout)(implicit d: DummyImplicit): Future[T] =
      akka.pattern.ask(ref, msg)(timeout).recover {
        case e: AskTimeoutException => throw new ReplyTimeoutException(s"No reply to $msg from $ref within ${timeout.duration}")
      }(ExecutionContext.Implicits.global).asInstanceOf[Future[T]]
  }
}
