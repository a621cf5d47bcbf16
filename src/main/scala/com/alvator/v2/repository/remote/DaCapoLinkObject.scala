/*
 * Models a link in the remote repository. Its name, path, writability and hidden flag come from
 * the link's own metadata. Timestamps, size, streams, children and creation calls go to whatever
 * object the target path resolves to. If the target cannot be found, each of those calls throws
 * IOException, while resolve returns None.
 */
package com.alvator.v2.repository.remote

import java.io.{InputStream, IOException, OutputStream}

import com.alvator.api.DaCapoAPI.LinkMetadata
import com.alvator.arch.MimeType
import com.alvator.v2.repository.FileObject

class DaCapoLinkObject(
  repository:         DaCapoRepository,
  val info:           LinkMetadata

) extends DaCapoFO(repository) {
  
  lazy val path = info.path
  lazy val pathString = info.path.toString
  
  /**
   * Readable is reported without checking the target, unlike writability, which comes from the
   * metadata.
   */
  val canRead = true
  def canWrite(): Boolean = info.canWrite
  
  def getName(): String = info.path.name
  
  /**
   * Neither folder nor data is reported even when the target is one, so callers must resolve the
   * link to learn the target's kind.
   */
  val isFolder = false
  val isData = false
  val isLink = true
  
  def isHidden(): Boolean = info.hidden
  
  override def resolve(): Option[FileObject] = repository.getFile(info.target)
  
  /**
   * The target is looked up through the repository on every call rather than kept, so two
   * forwarded calls never share a resolved object.
   */
  def resolveOrFail(): FileObject = repository.getFile(info.target).getOrElse(throw new IOException("Incorrect link target"))
  
  def lastModified(): Long = resolveOrFail.lastModified()
  
  def getLength(): Long = resolveOrFail.getLength
  
  def getInputStream(): InputStream = resolveOrFail.getInputStream
  
  def getOutputStream(append: Boolean): OutputStream = resolveOrFail.getOutputStream(append)
  
  override def getChild(name: String): Option[FileObject] = resolveOrFail.getChild(name)
  
  def getChildren(): List[FileObject] = resolveOrFail.getChildren()
  
  def createFolder(name: String): FileObject = resolveOrFail.createFolder(name)
  
  def createData(name: String): FileObject = resolveOrFail.createData(name)
  
  def createTempFolder(): FileObject = resolveOrFail.createTempFolder()
  
  def createTempData(mimeType: MimeType): FileObject = resolveOrFail.createTempData(mimeType)
  
  /**
   * Looks up the link's own path among its folder's children, not its target, so the result is a
   * fresh link object; a deleted link throws.
   */
  def refresh(): FileObject = repository.getChildren(info.path.parent).find(_.getName == getName).getOrElse(throw new IOException("Link no longer available"))
  
}
