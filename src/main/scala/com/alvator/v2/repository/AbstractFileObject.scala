package com.alvator.v2.repository

import java.io.OutputStream

import com.alvator.arch.Path

/** What every kind of file object shares; the tree itself comes from the subclass. */
abstract class AbstractFileObject extends FileObject {

  /** The parent's path and the name; a root's path is the name of its file system. */
  def getPath(): Path = getOptParent match {
    case Some(parent) => parent.getPath / getName
    case None => Path(List(getFileSystem.getName))
  }

  def getPathString(): String = getPath.toString

  def getExtension(): String = FileUtil.getExtension(getName)

  def getChild(name: String): Option[FileObject] = getChildren.find(_.getName == name)

  def getFile(parts: List[String]): Option[FileObject] = parts match {
    case Nil => Some(this)
    case name :: rest => getChild(name).flatMap(_.getFile(rest))
  }

  def find(path: String): Option[FileObject] = getFile(Path(path).parts)

  /** A folder is copied with all it holds; a file or link by its contents. */
  def copy(targetFolder: FileObject, name: String): FileObject =
    if (isFolder) {
      val folder = targetFolder.getChild(name).getOrElse(targetFolder.createFolder(name))
      getChildren.foreach(child => child.copy(folder, child.getName))
      folder
    } else {
      val file = targetFolder.getChild(name).getOrElse(targetFolder.createData(name))
      val in = getInputStream
      try {
        val out = file.getOutputStream
        try in.transferTo(out) finally out.close()
      } finally in.close()
      file
    }

  def move(targetFolder: FileObject, name: String): FileObject = {
    val moved = copy(targetFolder, name)
    delete()
    moved
  }

  def getTags(): String = ""

  def getOutputStream(): OutputStream = getOutputStream(false)

  def compareTo(other: FileObject): Int = getPathString.compareTo(other.getPathString)

  override def equals(other: Any): Boolean = other match {
    case fo: FileObject => getPathString == fo.getPathString
    case _ => false
  }

  override def hashCode(): Int = getPathString.hashCode

}
