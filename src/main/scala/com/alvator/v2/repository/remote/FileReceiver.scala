/*
 * Collects a file's bytes through a short-lived actor and returns them as a Future. With fetch,
 * the actor asks the DaCapo client for chunked contents itself. With receive, the caller gets the
 * actor's ref and feeds it the start message and chunks. The actor appends chunks in offset order,
 * stores the result in an AtomicReference shared with the caller, then replies with a LogMessage
 * status and stops. The Future reads that reference only after an OK reply.
 */
package com.alvator.v2.repository.remote

import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.Future

import akka.actor.{Actor, ActorRef, ActorSystem, Props, ReceiveTimeout}
import akka.util.{ByteString, ByteStringBuilder}

import com.alvator.api.{DaCapoAPI, DaCapoSettings, VivaceSettings}
import com.alvator.arch.{Credentials, Elixir, LogMessage, LoggingHelper2, Path}
import com.alvator.ask.Replyable
import com.alvator.ask._
import com.alvator.arch.LogMessage.{Error, ErrorCode, None => OK}
import com.alvator.http.server.ExceptionResponse

import DaCapoAPI._
import VivaceSettings._

object FileReceiver {
  /**
   * The reply carries only a status, so the bytes come back through ref, which the actor sets
   * before replying OK.
   */
  case class Fetch(credentials: Credentials, path: Path, etag: Option[ETag], internal: Boolean, ref: AtomicReference[ByteString]) extends Replyable[LogMessage]

  val system = Elixir.get(classOf[ActorSystem])
  implicit val exeCxt = system.dispatcher

  def fetch(credentials: Credentials, path: Path, etag: Option[ETag] = None, internal: Boolean = false): Future[ByteString] = {
    val bytes = new AtomicReference[ByteString](null)
    val receiver = system.actorOf(Props(new FileReceiver))

    // An ErrorCode keeps its own code, and any other non-OK message becomes a 400 carrying its
    // text.
    for (r ← receiver ? (Fetch(credentials, path, etag, internal, bytes), DefaultTimeout)) yield {
      r match {
        case OK => bytes.get()
        case ErrorCode(code, msg) => throw new ExceptionResponse(code, msg)
        case other => throw new ExceptionResponse(400, Option(other.msg))
      }
    }
  }

  case class Receive(ref: AtomicReference[ByteString]) extends Replyable[LogMessage]

  /**
   * Until the caller sends the returned actor its start message and chunks, the Future waits; an
   * idle actor stops on its receive timeout without replying.
   */
  def receive(credentials: Credentials): (ActorRef, Future[ByteString]) = {
    val bytes = new AtomicReference[ByteString](null)
    val receiver = system.actorOf(Props(new FileReceiver))

    (receiver, for (r ← receiver ? (Receive(bytes), DefaultTimeout)) yield {
      r match {
        case OK => bytes.get()
        case ErrorCode(code, msg) => throw new ExceptionResponse(code, msg)
        case other => throw new ExceptionResponse(400, Some(other.msg))
      }
    })
  }
}

class FileReceiver extends Actor with LoggingHelper2 {
  import FileReceiver._
  import context._

  /**
   * replyTo stays null until a Fetch or Receive arrives, and the assertions rely on that to reject
   * a second request.
   */
  var replyTo: ActorRef = null
  var bytes: AtomicReference[ByteString] = null
  var bsb: ByteStringBuilder = null
  /**
   * Counts the chunks still expected; the transfer completes when it reaches zero.
   */
  var remainingChunks: Int = 0

  // stops a receiver whose transfer is left unfinished
  setReceiveTimeout(DefaultTimeout.duration)
  
  def receive = {
    case Fetch(credentials, path, etag, internal, b) ⇒
      // Each actor serves a single transfer; reply, or a transfer left unfinished, stops it, so
      // fetch and receive create a new one per call.
      assert(replyTo == null, "FileReceiver already in use")
      replyTo = sender()
      bytes = b
      val dacapo = DaCapoSettings.getDaCapoClient(credentials.token.domain)
      dacapo ! GetChunkedContents(credentials, path, etag, internal)

    case Receive(b) =>
      assert(replyTo == null, "FileReceiver already in use")
      replyTo = sender()
      bytes = b

    // Whole contents arriving in one message skip the builder and the chunk count.
    case FileContents(_, b) ⇒
      bytes.set(b); reply(OK)

    case GetChunksStart(version, chunks) ⇒
      log.debug(s"GetChunkStart expecting ${version.len} bytes in $chunks chunks")
      bsb = new ByteStringBuilder
      bsb.sizeHint(version.len)
      remainingChunks = chunks
      // an empty file has no chunk to wait for
      if (chunks == 0) { bytes.set(bsb.result); reply(OK) }

    case PutChunksStart(_, len, chunks, _) =>
      log.debug(s"PutChunkStart expecting $len bytes in $chunks chunks")
      bsb = new ByteStringBuilder
      bsb.sizeHint(len)
      remainingChunks = chunks
      if (chunks == 0) { bytes.set(bsb.result); reply(OK) }

    // Each chunk's offset must equal the bytes gathered so far: after a 100-byte chunk at offset
    // 0, the next must come at offset 100, otherwise an Error is replied and the transfer ends.
    case FileChunk(_, offset, bytes) ⇒
      if (bsb.length == offset) {
        bsb ++= bytes
        remainingChunks -= 1
        if (remainingChunks == 0) {
          this.bytes.set(bsb.result)
          reply(OK)
        }
      } else {
        val msg = s"Out of sequence bytes. Expected: ${bsb.length} got: ${offset})"
        reply(Error(msg))
      }

    // Any other LogMessage is passed straight to the requester and ends the transfer.
    case msg: LogMessage ⇒ reply(msg)

    case ReceiveTimeout ⇒ stop(self)
  }

  /**
   * Every reply path goes through here, so the actor never answers twice.
   */
  def reply(msg: LogMessage): Unit = {
    replyTo ! msg
    stop(self)
  }
}
