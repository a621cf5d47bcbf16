package com.alvator.api

import akka.actor.ActorRef
import akka.util.ByteString

import com.alvator.arch.{Credentials, MimeType, Path}
import com.alvator.ask.Replyable

/**
 * The messages of DaCapo, the repository of a domain (found with DaCapoSettings.getDaCapoClient).
 * Paths are absolute; the first part names the file system ("User", "Temp", ...). Every request
 * carries the credentials it runs as. A message answered with a reply extends Replyable of that
 * reply; a failure is answered as akka.actor.Status.Failure (an ExceptionResponse, 404 when
 * there is no such object). Messages that do not extend Replyable get no answer unless stated.
 */
object DaCapoAPI {
  /** A version of a file's contents as an entity tag. */
  case class ETag(value: String)

  /** A file's current version: its id (the etag), length in bytes and time written (ms). */
  case class Version(id: String, len: Int, ts: Long)

  sealed trait Metadata {
    def path: Path
    def canWrite: Boolean
    def hidden: Boolean
  }
  case class FolderMetadata(path: Path, canWrite: Boolean, hidden: Boolean) extends Metadata
  case class FileMetadata(path: Path, canWrite: Boolean, hidden: Boolean, version: Version, tags: Set[String]) extends Metadata
  case class LinkMetadata(path: Path, canWrite: Boolean, hidden: Boolean, target: Path) extends Metadata

  case class GetMetadata(credentials: Credentials, path: Path) extends Replyable[Metadata]

  /** Answered with the folder's children; Path(Nil) gives the file systems. */
  case class GetChildren(credentials: Credentials, path: Path) extends Replyable[Children]
  case class Children(path: Path, children: Vector[Metadata])

  /** Creates a file in the folder parent, with the contents given or empty. */
  case class AddFileOk(credentials: Credentials, parent: Path, name: String, contents: Option[ByteString]) extends Replyable[FileMetadata]
  case class AddFolderOk(credentials: Credentials, parent: Path, name: String) extends Replyable[FolderMetadata]
  /** As AddFolderOk, unanswered; a folder already there is left as it is. */
  case class AddFolder(credentials: Credentials, parent: Path, name: String)

  /**
   * A file with a new name and the extension of the MIME type, in base or else in the user's
   * temporary folder (/Temp/<username>).
   */
  case class AddTempFileOk(credentials: Credentials, mimeType: MimeType, base: Option[Path], contents: Option[ByteString]) extends Replyable[FileMetadata]
  case class AddTempFolderOk(credentials: Credentials, base: Option[Path]) extends Replyable[FolderMetadata]

  /** Creates the user's folders /User/<username> and /Temp/<username> when they are missing. */
  case class EnsureRepositoryRootsExist(credentials: Credentials)

  /** Replaces, or adds to, the contents of a file, creating it when it is missing. */
  case class PutContents(credentials: Credentials, path: Path, bytes: ByteString)
  case class AppendContents(credentials: Credentials, path: Path, bytes: ByteString)

  case class Rename(credentials: Credentials, path: Path, name: String)
  /** Moves the object to the trash, or removes it for good when permanent. */
  case class Delete(credentials: Credentials, path: Path, permanent: Boolean = false)

  /** Answered with the current version, and its bytes unless that version is the etag's. */
  case class GetContentsIfChanged(credentials: Credentials, path: Path, etag: ETag) extends Replyable[FileContentsIfChanged]
  case class FileContentsIfChanged(version: Version, bytes: Option[ByteString])

  /**
   * Reading in chunks. The sender gets FileContents when the contents fit in one chunk, else
   * GetChunksStart and then that many FileChunks in order; a failure comes as a LogMessage
   * (ErrorCode(404) for a missing file, ErrorCode(304) when etag is the current version).
   * internal marks a read that the server makes for itself rather than for the user.
   */
  case class GetChunkedContents(credentials: Credentials, path: Path, etag: Option[ETag], internal: Boolean)
  case class FileContents(version: Version, bytes: ByteString)
  case class GetChunksStart(version: Version, chunks: Int)
  case class FileChunk(path: Path, offset: Int, bytes: ByteString)

  /**
   * Writing in chunks. The sender gets PutChunkHandler, sends the handler PutChunksStart and the
   * FileChunks in order, and gets the file's new FileMetadata once they are stored.
   */
  case class PutChunkedContents(credentials: Credentials, path: Path)
  case class AppendChunkedContents(credentials: Credentials, path: Path)
  case class PutChunkHandler(path: Path, handler: ActorRef, chunkSize: Int)
  case class PutChunksStart(path: Path, len: Int, chunks: Int, chunkSize: Int)
}
