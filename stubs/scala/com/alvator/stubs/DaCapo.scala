// Stand-in for DaCapo, the product's repository server (not in this repository): an in-memory
// repository per domain answering the messages of com.alvator.api.DaCapoAPI, with the file systems
// User and Temp, folders, files with versions, links, temp files and chunked reads and writes. The
// repository of each domain is the child actor named after the domain. A user may write below
// /User/<username> and /Temp/<username>, an admin anywhere. Deleted objects are dropped (nothing
// reads a trash back), no message sets tags, and AddRecentFile keeps links to the user's last ten
// files in the hidden folder /User/<username>/.recent.
package com.alvator.stubs

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Try

import akka.actor.{Actor, ActorRef, Props, Status}
import akka.util.ByteString

import com.alvator.api.DaCapoAPI._
import com.alvator.api.RecentFilesAPI.AddRecentFile
import com.alvator.arch.LogMessage.ErrorCode
import com.alvator.arch.{Credentials, Domain, DomainKeeper, LoggingHelper2, Path, ZKMimeInfo}
import com.alvator.http.server.ExceptionResponse
import com.alvator.v2.repository.remote.FileReceiver

class DaCapo extends Actor {
  for (domain <- context.system.settings.config.getStringList("elixir.server.domains").asScala)
    context.actorOf(Props[DaCapoDomain], domain)

  def receive: Receive = Actor.emptyBehavior
}

class DaCapoDomain extends Actor with LoggingHelper2 {
  sealed trait Node
  case object Folder extends Node
  case class File(bytes: ByteString, version: Version) extends Node
  case class Link(target: Path) extends Node
  case class Stored(c: Credentials, path: Path, append: Boolean, bytes: Try[ByteString], replyTo: ActorRef)

  private val domain = Domain(self.path.name)
  private val chunkSize = context.system.settings.config.getBytes("elixir.dacapo.maximum-chunk-size").toInt
  // In insertion order, so the oldest recent file comes first.
  private val nodes = mutable.LinkedHashMap[Path, Node](Path(Nil) -> Folder, Path("/User") -> Folder, Path("/Temp") -> Folder)
  private var count = 0L

  private def next(): Long = { count += 1; count }

  private def file(bytes: ByteString) = File(bytes, Version(next().toString, bytes.length, System.currentTimeMillis))

  private def failure(code: Int, path: Path, what: String) = new ExceptionResponse(code, Some(s"$path $what"))

  private def below(path: Path, p: Path) = p.parts.startsWith(path.parts)

  private def children(path: Path) = nodes.keys.filter(p => p.parts.nonEmpty && p.parent == path).toVector

  private def check(c: Credentials, path: Path): Unit =
    if (!writable(c, path)) throw failure(403, path, "is not writable by " + c.username)

  private def writable(c: Credentials, path: Path) =
    c.isAdmin || (path.parts.length >= 2 && Set("User", "Temp")(path.parts.head) && path.parts(1) == c.username)

  private def metadata(c: Credentials, path: Path): Metadata = {
    val (w, hidden) = (writable(c, path), path.name.startsWith("."))
    nodes.get(path) match {
      case Some(Folder) => FolderMetadata(path, w, hidden)
      case Some(File(_, version)) => FileMetadata(path, w, hidden, version, Set())
      case Some(Link(target)) => LinkMetadata(path, w, hidden, target)
      case None => throw failure(404, path, "not found")
    }
  }

  private def fileAt(path: Path): File = nodes.get(path) match {
    case Some(f: File) => f
    case _ => throw failure(404, path, "is no file")
  }

  /** A folder already there is answered as it is. */
  private def add(c: Credentials, parent: Path, name: String, node: Node): Metadata = {
    val path = parent / name
    if (!nodes.get(parent).contains(Folder)) throw failure(404, parent, "is no folder")
    check(c, path)
    nodes.get(path) match {
      case None => nodes(path) = node
      case Some(Folder) if node == Folder =>
      case Some(_) => throw failure(409, path, "exists")
    }
    metadata(c, path)
  }

  private def addTemp(c: Credentials, base: Option[Path], ext: String, node: Node): Metadata =
    add(c, base.getOrElse(Path("/Temp") / c.username), s"temp${next()}$ext", node)

  private def write(c: Credentials, path: Path, bytes: ByteString, append: Boolean): Metadata = {
    val old = nodes.get(path) match {
      case Some(File(b, _)) => b
      case None if nodes.get(path.parent).contains(Folder) => ByteString.empty
      case _ => throw failure(404, path, "can't be written")
    }
    check(c, path)
    nodes(path) = file(if (append) old ++ bytes else bytes)
    metadata(c, path)
  }

  private def move(c: Credentials, path: Path, to: Path): Unit = {
    if (!nodes.contains(path) || path.parts.length < 2) throw failure(404, path, "can't be moved")
    if (nodes.contains(to)) throw failure(409, to, "exists")
    check(c, path)
    for ((p, node) <- nodes.toList if below(path, p)) { nodes -= p; nodes(to / p.descend(path.parts.length)) = node }
  }

  private def delete(c: Credentials, path: Path): Unit = {
    if (!nodes.contains(path) || path.parts.length < 2) throw failure(404, path, "can't be deleted")
    check(c, path)
    nodes --= nodes.keys.filter(below(path, _)).toList
  }

  private def receiveChunks(c: Credentials, path: Path, append: Boolean): Unit = {
    val replyTo = sender()
    val (handler, bytes) = FileReceiver.receive(c)
    replyTo ! PutChunkHandler(path, handler, chunkSize)
    bytes.onComplete(b => self ! Stored(c, path, append, b, replyTo))(context.dispatcher)
  }

  private def answer(f: => Any): Unit = sender() ! (try f catch { case e: Exception => Status.Failure(e) })

  /** An unanswered request that fails is logged. */
  private def tell(f: => Unit): Unit = try f catch { case e: Exception => log.warn(s"DaCapo $domain: $e") }

  def receive: Receive = {
    case GetMetadata(c, path) => answer(metadata(c, path))
    case GetChildren(c, path) => answer {
      if (!nodes.get(path).contains(Folder)) throw failure(404, path, "is no folder")
      Children(path, children(path).map(metadata(c, _)))
    }
    case AddFileOk(c, parent, name, contents) => answer(add(c, parent, name, file(contents.getOrElse(ByteString.empty))))
    case AddFolderOk(c, parent, name) => answer(add(c, parent, name, Folder))
    case AddFolder(c, parent, name) => tell(add(c, parent, name, Folder))
    case AddTempFileOk(c, mimeType, base, contents) => answer {
      val ext = new ZKMimeInfo(new DomainKeeper(domain)).getExtension(mimeType.value)
      addTemp(c, base, if (ext.isEmpty) "" else "." + ext, file(contents.getOrElse(ByteString.empty)))
    }
    case AddTempFolderOk(c, base) => answer(addTemp(c, base, "", Folder))
    case EnsureRepositoryRootsExist(c) =>
      for (fs <- List("User", "Temp")) nodes.getOrElseUpdate(Path(List(fs, c.username)), Folder)
    case PutContents(c, path, bytes) => tell(write(c, path, bytes, append = false))
    case AppendContents(c, path, bytes) => tell(write(c, path, bytes, append = true))
    case Rename(c, path, name) => tell(move(c, path, path.parent / name))
    case Delete(c, path, _) => tell(delete(c, path))
    case AddRecentFile(c, path) => tell {
      val recent = Path(List("User", c.username, ".recent"))
      add(c, recent.parent, recent.name, Folder)
      nodes -= recent / path.name
      add(c, recent, path.name, Link(path))
      children(recent).dropRight(10).foreach(nodes -= _)
    }
    case GetContentsIfChanged(c, path, etag) => answer {
      val f = fileAt(path)
      FileContentsIfChanged(f.version, Some(f.bytes).filter(_ => f.version.id != etag.value))
    }
    case GetChunkedContents(c, path, etag, _) => nodes.get(path) match {
      case Some(File(_, v)) if etag.exists(_.value == v.id) => sender() ! ErrorCode(304)
      case Some(File(b, v)) if b.length <= chunkSize => sender() ! FileContents(v, b)
      case Some(File(b, v)) =>
        val chunks = b.grouped(chunkSize).toVector
        sender() ! GetChunksStart(v, chunks.size)
        for ((chunk, i) <- chunks.zipWithIndex) sender() ! FileChunk(path, i * chunkSize, chunk)
      case _ => sender() ! ErrorCode(404, Some(s"$path is no file"))
    }
    case PutChunkedContents(c, path) => receiveChunks(c, path, append = false)
    case AppendChunkedContents(c, path) => receiveChunks(c, path, append = true)
    case Stored(c, path, append, bytes, replyTo) =>
      replyTo ! (try write(c, path, bytes.get, append) catch { case e: Exception => Status.Failure(e) })
  }
}
