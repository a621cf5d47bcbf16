/*
 * Holds behaviour shared by mock file nodes. Constructing a node adds it to its parent folder, and
 * delete removes it again. The root is the node without a parent: delete and getParent on it throw
 * IOException. Read and write permission are always granted, and lastModified is fixed at zero.
 */
package com.alvator.v2.repository.mock

import java.io._
import com.alvator.v2.repository._

/*********************************************************************************************************************/
abstract class MockFileObject(fs: MockFileSystem, parent: Option[MockFolder], name: String) extends AbstractFileObject {

	// Constructors -------------------------------------------------------------------------------------------------
	parent foreach (_.addChild(this))

	// Public methods -----------------------------------------------------------------------------------------------
	def canRead(): Boolean = true

	def canWrite(): Boolean = true

	def delete() = parent match {
		case None => throw new IOException("Cannot delete root")
		case Some(p) => p.removeChild(this)
	}

	def getFileSystem(): MockFileSystem = fs

	def getName() = name

	def getParent(): MockFolder = 
		parent.getOrElse(throw new IOException("Root has no parent"))

	def getOptParent(): Option[MockFolder] = 
		parent

	def lastModified() = 0L

	/**
	 * No state lives outside memory, so the node itself is returned unchanged.
	 */
	def refresh(): FileObject = this

	def rename(name: String) = ???
}
//END//
