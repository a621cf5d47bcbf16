/*
 * Exposes one named file system of a remote repository, with a single-segment path built from its
 * name. Root and path lookups go through repository.util.
 */
package com.alvator.v2.repository.client

import com.alvator.arch.{LoggingHelper, Path}
import com.alvator.v2.repository.{AbstractFileSystem, FileObject}

object RemoteFileSystem {
  // Read-only stand-in root used when the repository cannot supply the real one
  class UnavailableFileRoot(repository: AbstractRemoteRepository, name: String)
    extends RemoteFileObject(repository, new Path(Nil), name, false, "r")
}

class RemoteFileSystem(val repository: AbstractRemoteRepository, val name: String) extends AbstractFileSystem with LoggingHelper {
  import RemoteFileSystem._
  val path: Path = new Path(List(name))

  def getName(): String = name
  def getRepository(): AbstractRemoteRepository = repository
  /**
   * The fallback root is built on every call. A Left message from util.getRoot is logged and the
   * UnavailableFileRoot is returned.
   */
  def getRoot(): RemoteFileObject = {
    val unavailable = new UnavailableFileRoot(repository, name)
    repository.util.getRoot(this).
      fold(msg => logAndReturn(unavailable, msg), {x => x})
  }

  /**
   * Any exception during lookup becomes None, the same result as an absent entry.
   */
  override def find(s: String): Option[FileObject] = {
    try {
      repository.util.getFO(path / s)
    } catch {
      case e: Exception => None
    }
  }

}
