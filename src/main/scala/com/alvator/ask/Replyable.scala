package com.alvator.ask

import akka.actor.{Actor, Status}

/** A message that expects a reply of type T. */
trait Replyable[+T]

class ReplyTimeoutException(message: String) extends RuntimeException(message)

/**
 * Answers each Replyable that `receiveReplyable` takes with its result, or with the exception it
 * throws as a failure, so the asker's future fails with it; other messages go to `receiveOther`.
 */
trait ReplyingActor extends Actor {
  def receiveReplyable[T]: PartialFunction[Replyable[T], T]

  def receiveOther: PartialFunction[Any, Unit]

  def receive: Receive = {
    case m: Replyable[_] if receiveReplyable.isDefinedAt(m) =>
      val replyTo = sender
      try replyTo ! receiveReplyable(m) catch { case e: Exception => replyTo ! Status.Failure(e) }

    case m if receiveOther.isDefinedAt(m) => receiveOther(m)
  }
}
