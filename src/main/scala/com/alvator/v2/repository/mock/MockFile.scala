/*
 * Keeps a mock file's contents in memory as a byte array. Reads serve the array current at call
 * time. Writes go into a buffer whose bytes are committed only when the stream is closed. Creating
 * children is unimplemented, and the node reports itself as plain data with no children.
 */
package com.alvator.v2.repository.mock

import java.io._
import com.alvator.arch._

/*********************************************************************************************************************/
class MockFile(fs: MockFileSystem, parent: Option[MockFolder], name: String) extends MockFileObject(fs, parent, name) {

	// Variables ----------------------------------------------------------------------------------------------------
	private var data = Array[Byte]()

	// Public methods -----------------------------------------------------------------------------------------------
	def createData(name: String) = ???
	def createFolder(name: String) = ???
	def createTempData(mimeType: MimeType) = ???
	def createTempFolder() = ???
	override def getChildren() = Nil 

	/**
	 * The stream keeps the array it was given, and later writes replace the field rather than
	 * change that array, so an open reader never sees them.
	 */
	def getInputStream() =
		new ByteArrayInputStream(data)

	def setData(d: Array[Byte]): Unit = 
		data = d

	def getOutputStream(append: Boolean): OutputStream = {
		val baos = new ByteArrayOutputStream()
		// when the stream is closed, the written bytes replace the file's data, or follow it on append
		def onClose(): Unit =
			data = if (append) data ++ baos.toByteArray else baos.toByteArray
		new OnCloseOutputStream(baos, onClose())
	}

	def isData() = true

	def isFolder() = false

	def isLink() = false

	def isHidden() = false

	/**
	 * Counts only committed bytes, so anything written to a stream that is still open is not
	 * included.
	 */
	def getLength(): Long =
		data.length
}
//END//
