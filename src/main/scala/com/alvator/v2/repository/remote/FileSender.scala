/*
 * Uploads a byte string through a short-lived actor. Each put call spawns one FileSender and asks
 * it with Put, which sends a put or append request to the client picked by the token's domain.
 * When a PutChunkHandler comes back, the bytes are split and streamed to it. The FileMetadata
 * reply goes to the asker and the actor stops.
 */
package com.alvator.v2.repository.remote

import akka.actor._
import akka.util.ByteString
import com.alvator.api.DaCapoAPI._
import com.alvator.api.DaCapoSettings.getDaCapoClient
import com.alvator.api.VivaceSettings._
import com.alvator.arch.Elixir._
import com.alvator.arch.{Credentials, LoggingHelper2, Path}
import com.alvator.ask._

import scala.concurrent.Future

// --------------------------------------------------------------------------

object FileSender {
  case class Put (credentials: Credentials, path: Path) extends Replyable[FileMetadata]

  def put(credentials: Credentials, path: Path, append: Boolean,
          bytes: ByteString): Future[FileMetadata]={
    implicit val system = get(classOf[ActorSystem])
    val sender = system.actorOf(Props(new FileSender(append, bytes)))
    sender ? Put(credentials, path)
  }
}

class FileSender(append: Boolean, bytes: ByteString)
  extends Actor with LoggingHelper2 {
  import FileSender._

  var replyTo:ActorRef = null

  // stops a sender whose upload is never answered
  context.setReceiveTimeout(DefaultTimeout.duration)

  def receive = {
    case req:Put =>
      // Kept because the FileMetadata later arrives from another actor, so sender will no longer
      // be the asker.
      replyTo = sender
      val dacapo = getDaCapoClient(req.credentials.token.domain)
      if (append) dacapo ! AppendChunkedContents(req.credentials, req.path)
      else dacapo ! PutChunkedContents(req.credentials, req.path)
    case req:PutChunkHandler =>
      val path = req.path
      val target = req.handler
      val chunkSize = req.chunkSize
      // With 10 bytes and chunkSize 4, chunks are 4, 4 and 2. The start message reports 10 bytes
      // in 3 chunks, and the offsets are 0, 4 and 8. Empty bytes send only the start message.
      val chunks = bytes.grouped(chunkSize).toSeq
      target ! PutChunksStart(path, bytes.length, chunks.size, chunkSize)
      var offset = 0
      chunks.foreach(chunk => {
        target ! FileChunk(path, offset, chunk.compact)
        offset += chunk.size
      })
    case metadata:FileMetadata =>
      replyTo ! metadata
      context.stop(self)
    case ReceiveTimeout =>
      context.stop(self)
  }

}
