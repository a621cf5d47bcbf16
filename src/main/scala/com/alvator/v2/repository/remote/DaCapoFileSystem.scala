/*
 * Presents one remote folder's metadata as a file system whose root folder object is built once,
 * at construction. Lookups and creation calls pass their path unchanged to that root. File systems
 * are ordered by the text of their root path.
 */
package com.alvator.v2.repository.remote

import com.alvator.api.DaCapoAPI.FolderMetadata

import com.alvator.v2.repository.{FileObject, FileSystem, Repository}

case class DaCapoFileSystem(repository: DaCapoRepository, info: FolderMetadata) extends FileSystem {

  val root = new DaCapoFolderObject(repository, info)

  def getName(): String = info.path.name

  def getRoot(): FileObject = root

  def find(path: String): Option[FileObject] =
    root.find(path)

  def getRepository(): Repository = repository

  def createFolder(path: String): FileObject =
    root.createFolder(path)

  def createData(path: String): FileObject =
    root.createData(path)

  def dispose(): Unit = {}

  def compareTo(fs: FileSystem): Int = {
    // Any other FileSystem implementation throws IllegalArgumentException instead of getting an
    // ordering.
    if (!(fs.isInstanceOf[DaCapoFileSystem])) throw new IllegalArgumentException(s"Can't compare with $fs")
    
    info.path.toString.compareTo(fs.asInstanceOf[DaCapoFileSystem].info.path.toString)
  }
}
