/*
 * Resolves a path string by looking it up from the root folder.
 */
package com.alvator.v2.repository

abstract class AbstractFileSystem extends FileSystem {
  def find(path: String): Option[FileObject] = getRoot.find(path)
}
