package com.alvator.v2.repository

import java.io.{InputStream, OutputStream}

import com.alvator.arch.{MimeType, Path}

/**
 * A file, folder or link in a repository. Paths are absolute; their first part names the file
 * system.
 */
trait FileObject {
  def getName(): String
  def getExtension(): String
  def rename(name: String): Unit
  /** Copies this object, with its children, into targetFolder under name, and answers the copy. */
  def copy(targetFolder: FileObject, name: String): FileObject
  def move(targetFolder: FileObject, name: String): FileObject
  def getPath(): Path
  def getPathString(): String
  def getFileSystem(): FileSystem
  def getParent(): FileObject
  def getOptParent(): Option[FileObject]
  def getChild(name: String): Option[FileObject]
  /** The object at a path relative to this one, such as "a/b". */
  def find(path: String): Option[FileObject]
  def isFolder(): Boolean
  def isData(): Boolean
  def isLink(): Boolean
  def isHidden(): Boolean
  def lastModified(): Long
  def delete(): Unit
  def getInputStream(): InputStream
  def getOutputStream(): OutputStream
  def getOutputStream(append: Boolean): OutputStream
  def getChildren(): List[FileObject]
  def getFile(parts: List[String]): Option[FileObject]
  def createFolder(name: String): FileObject
  def createData(name: String): FileObject
  def createTempFolder(): FileObject
  def createTempData(mimeType: MimeType): FileObject
  def canWrite(): Boolean
  def canRead(): Boolean
  def refresh(): FileObject
  /** The tags, space separated. */
  def getTags(): String
  def getLength(): Long
  def compareTo(other: FileObject): Int
  /** What the object stands for: a link answers its target, anything else itself. */
  def resolve(): Option[FileObject] = Some(this)
}
