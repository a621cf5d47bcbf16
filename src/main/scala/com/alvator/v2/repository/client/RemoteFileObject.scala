/*
 * Represents one file or folder in a remote repository. It holds the name, parent path, a
 * data/folder flag, an access string and cached metadata (length, last-modified time, etag) that
 * callers set through setters. Almost every operation passes this object to repository.util. The
 * companion's response types are the three outcomes of getFileObjectData: bytes with their etag,
 * NotChanged carrying an etag, or NotFound.
 */
package com.alvator.v2.repository.client

import java.io.{IOException, InputStream, OutputStream}

import com.alvator.arch.{MimeType, Path}
import com.alvator.v2.repository.{AbstractFileObject, FileObject, FileSystem}

object RemoteFileObject{
  sealed trait FileObjectDataResponse
  case class FileObjectData(etag: Option[String], data: Array[Byte]) extends FileObjectDataResponse
  case class NotChanged(etag: Option[String]) extends FileObjectDataResponse
  object NotFound extends FileObjectDataResponse
}

class RemoteFileObject(val repository: AbstractRemoteRepository, val parentPath: Path, var _name: String,
                       val isData: Boolean, val access: String) extends AbstractFileObject {
  import com.alvator.v2.repository.client.RemoteFileObject._

  private var _lastModified: Long = 0L
  private var _length: Long = 0L
  private var _etag: Option[String] = None
  /**
   * Read access needs a leading "r" and write access a trailing "w", so "rw" allows both and "r"
   * only reading.
   */
  val canRead: Boolean = access.startsWith("r")
  val canWrite: Boolean = access.endsWith("w")
  def getName(): String = _name
  def getLength(): Long = _length
  override def getPath(): Path = parentPath / _name
  def path(): Path = parentPath / _name
  def etag(): Option[String] = _etag
  def setEtag(e: Option[String]): Unit = { _etag = e}
  def isLink(): Boolean = false
  def isHidden(): Boolean = false
  def refresh(): FileObject = this
  override def getTags(): String = repository.getTags(this)
  override def copy(targetFolder: FileObject, name: String): FileObject = super.copy(targetFolder, name)
  override def move(targetFolder: FileObject, name: String): FileObject = super.move(targetFolder, name)
  /**
   * The local name changes only after util.rename returns, so an exception from the remote rename
   * leaves _name as it was.
   */
  def rename(name: String): Unit = {
    repository.util.rename(this, name)
    _name = name
  }
  def getFileSystem(): FileSystem = repository.util.getFileSystem(repository, this)
  /**
   * An empty path marks the root, which has no parent. If the parent path does not resolve, the
   * file system's root is returned instead.
   */
  def getParent(): FileObject = if (path.isEmpty) throw new IOException("Root has no parent")
  else repository.util.getFO(parentPath).getOrElse(getFileSystem.getRoot)
  /**
   * Same lookup as getParent, but the root yields None instead of throwing.
   */
  def getOptParent(): Option[FileObject] = if (path.isEmpty) None
  else Some(repository.util.getFO(parentPath).getOrElse(getFileSystem.getRoot))
  def isFolder(): Boolean = ! isData
  def setLastModified(lm: Long): Unit = _lastModified = lm
  def setLength(len: Long): Unit = _length = len
  def lastModified(): Long = _lastModified
  def length(): Long = _length
  def delete(): Unit = repository.util.delete(this)
  def deletePermanently(): Unit = repository.util.deletePermanently(this)
  def getFileObjectData(etag: Option[String]): FileObjectDataResponse = repository.util.getFileObjectData(etag, this)
  override def getChild(name: String): Option[FileObject] = repository.util.getChild(this, name)
  def getInputStream(): InputStream = repository.util.getInputStream(this)
  def getOutputStream(append: Boolean): OutputStream = repository.util.getOutputStream(this, append)
  def getChildren(): List[FileObject] = repository.util.getChildren(this)
  def createFolder(name: String): FileObject = repository.util.createFolder(this, name)
  def createData(name: String): RemoteFileObject = repository.util.createData(this, name)
  def createTempFolder(): FileObject = repository.util.createTempFolder(this)
  def createTempData(mimeType: MimeType): RemoteFileObject = repository.util.createTempData(this, mimeType)
}
