/*
 * In-memory folder that keeps its children in a map keyed by name and creates child files or
 * folders when asked. Each create method builds the child with this folder as its parent and then
 * stores it under its name. A later child with the same name therefore replaces the earlier one.
 * Temporary names come from the owning repository's counter. Stream access throws, because a
 * folder holds no data.
 */
package com.alvator.v2.repository.mock

import com.alvator.arch.MimeInfo
import com.alvator.arch.MimeType
import com.alvator.v2.repository.FileObject

import java.io.{InputStream, OutputStream}

import scala.collection.mutable.HashMap

class MockFolder(fs:MockFileSystem, parent:Option[MockFolder], name :String) extends MockFileObject(fs, parent, name) {

  private val children = new HashMap[String,MockFileObject]()

  protected[mock] def addChild(child:MockFileObject):Unit = children.put(child.getName, child)
  def removeChild(child:MockFileObject):Unit = children.remove(child.getName)

  def createData(name:String):FileObject = {
    val file = new MockFile(fs, Some(this), name)
    children.put(name, file)
    file
  }

  def createFolder(name:String):FileObject = {
    val folder = new MockFolder(fs, Some(this), name)
    children.put(name, folder)
    folder
  }

  /**
   * The file name is the repository's next temp name, a dot and the extension for the MIME type.
   * For example, Temp3 with the extension txt gives Temp3.txt, and the child is keyed by that full
   * name.
   */
  def createTempData(mimeType :MimeType):FileObject = {
    val ext = MimeInfo.getInstance.getExtension(mimeType.value)
    val name = fs.repository.nextTempName()
    val file = new MockFile(fs, Some(this), name + "." + ext)
    children.put(file.getName, file)
    file
  }

  def createTempFolder():FileObject = {
    val name = fs.repository.nextTempName()
    val folder = new MockFolder(fs, Some(this), name)
    children.put(name, folder)
    folder
  }
  def getChildren() :List[MockFileObject] = children.values.toList

  def getInputStream():InputStream = throw new IllegalStateException("Can't getInputStream of a folder")
  def getOutputStream(append:Boolean):OutputStream = throw new IllegalStateException("Can't getOutputStream of a folder")
  def isData() :Boolean = false
  def isFolder() :Boolean = true
  def isLink() :Boolean = false
  def isHidden() :Boolean = false
  def getLength() :Long = 0
}
