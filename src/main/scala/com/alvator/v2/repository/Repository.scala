package com.alvator.v2.repository

/** A tree of file systems; names are paths such as "/fs/folder/file", or "repository:/fs/...". */
trait Repository {
  def getFileSystems(): List[FileSystem]
  def getFile(name: String): Option[FileObject]
  /** Creates a file in an existing folder. */
  def createData(name: String): FileObject
  def addRecentFile(fo: FileObject): Unit
}
