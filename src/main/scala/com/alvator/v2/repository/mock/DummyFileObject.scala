/*
 * Provides a FileObject in which every member's body is ???, so calling any of them throws
 * scala.NotImplementedError. This includes equals, hashCode and compareTo. An instance can
 * therefore be passed where a FileObject value is only held, but any call on it fails at once.
 */
package com.alvator.v2.repository.mock

import com.alvator.v2.repository._
import com.alvator.arch._

/*********************************************************************************************************************/
class DummyFileObject extends FileObject{ 
  def getName(): String = ???
  def getExtension(): String = ???
  def rename(name: String): Unit = ???
  def copy(targetFolder: FileObject, name: String): FileObject = ???
  def move(targetFolder: FileObject, name: String): FileObject = ???
  def getPath(): Path = ???
  def getPathString(): String = ???
  def getFileSystem(): FileSystem = ???
  def getParent(): FileObject = ???
  def getOptParent(): Option[FileObject] = ???
  def getChild(name: String): Option[FileObject] = ???
  def find(path: String): Option[FileObject] = ???
  def isFolder(): Boolean = ???
  def isData(): Boolean = ???
  def isLink(): Boolean = ???
  def isHidden(): Boolean = ???
  def lastModified(): Long = ???
  def delete(): Unit = ???
  def getInputStream(): java.io.InputStream = ???
  def getOutputStream(): java.io.OutputStream = ???
  /**
   * With no declared return type, the result type is inferred from ??? as Nothing, which conforms
   * to whatever type the overridden member declares.
   */
  def getOutputStream(append: Boolean) = ???
  def getChildren(): List[FileObject] = ???
  def getFile(parts: List[String]): Option[FileObject] = ???
  def createFolder(name: String): FileObject = ???
  def createData(name: String): FileObject = ???
  def createTempFolder(): FileObject = ???
  def createTempData(mimeType: MimeType): FileObject = ???
  def canWrite(): Boolean = ???
  def canRead(): Boolean = ???
  def refresh(): FileObject = ???
  def getTags(): String = ???
  def getLength(): Long = ???
  /**
   * Because equals and hashCode throw too, using this object as a key in a hash-based collection
   * or comparing it with another object fails.
   */
  override def equals(obj: Any): Boolean = ???
  override def hashCode(): Int = ???
  def compareTo(other: FileObject): Int = ???
}
//END//
