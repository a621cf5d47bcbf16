/*
 * In-memory file system that belongs to a MockRepository, is never read-only, and has a nameless,
 * parentless MockFolder as its root, created with the instance.
 */
package com.alvator.v2.repository.mock

import com.alvator.v2.repository.AbstractFileSystem

class MockFileSystem(val repository :MockRepository, displayName :String) extends AbstractFileSystem {

  val root = new MockFolder(this, None, "")
  def getRepository() :MockRepository = repository
  def getRoot() :MockFolder = root
  def getName() :String = displayName
  def isReadOnly() :Boolean = false
}
