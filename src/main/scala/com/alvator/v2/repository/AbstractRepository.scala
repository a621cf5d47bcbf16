package com.alvator.v2.repository

import java.io.IOException

import com.alvator.arch.Path

/** Finds files through the file systems: the first part of a path names the file system. */
abstract class AbstractRepository extends Repository {

  def getFile(name: String): Option[FileObject] =
    Path(name.stripPrefix("repository:")).parts match {
      case fsName :: rest => getFileSystems.find(_.getName == fsName).flatMap(_.getRoot.getFile(rest))
      case Nil => None
    }

  def createData(name: String): FileObject = {
    val path = Path(name.stripPrefix("repository:"))
    getFile(path.parent.toString)
      .getOrElse(throw new IOException(s"No folder ${path.parent}"))
      .createData(path.name)
  }
}
