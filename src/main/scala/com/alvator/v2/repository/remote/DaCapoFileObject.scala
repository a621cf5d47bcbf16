/*
 * File objects backed by a DaCapoRepository and built from folder or file metadata. A shared base
 * class derives the filesystem, the parent, renaming and deletion from the object's path. Folder
 * objects turn child lookups and creations into repository calls on their path extended by the
 * child name. File objects read and write bytes through the repository and refuse to have
 * children. Metadata is fixed once an object is built, so refresh asks the repository for a new
 * object for the same path.
 */
package com.alvator.v2.repository.remote

import com.alvator.api.DaCapoAPI.{FileMetadata, FolderMetadata}
import com.alvator.arch.{MimeType, Path}
import com.alvator.v2.repository.{FileObject, AbstractFileObject}
  
import java.io.{InputStream, OutputStream, IOException}

abstract class DaCapoFO(val repository :DaCapoRepository) extends AbstractFileObject {
  
  def path :Path
  def pathString :String

  override def getPath() = path
  override def getPathString() = pathString
  
  /**
   * The filesystem is looked up by the path's domain name, and an unknown domain throws
   * IllegalStateException.
   */
  def getFileSystem() = repository.getFileSystem(path.domainName)
    .getOrElse(throw new IllegalStateException("Can't access filesystem"))
  
  /**
   * The empty path is the root and has no parent, so it throws. A non-root path whose parent the
   * repository cannot find also throws IOException.
   */
  def getParent() =
    if (path.isEmpty) throw new IOException("Root has no parent")
    else repository.getFile(path.parent)
      .getOrElse(throw new IOException("parent of " + path + " not found"))
  
  /**
   * Does the same lookup as getParent, but the root yields None; a missing parent of any other
   * path still throws.
   */
  def getOptParent() :Option[FileObject] = 
    if (path.isEmpty) None
    else Some(repository.getFile(path.parent)
        .getOrElse(throw new IOException("parent of " + path + " not found")))
  
  def rename(name:String):Unit = repository.rename(path, name)
  /**
   * delete passes false and deletePermanently passes true as the repository's delete flag.
   */
  def delete() :Unit = repository.delete(path, false)
  def deletePermanently() = repository.delete(path, true)
}

class DaCapoFolderObject(repository :DaCapoRepository, val info :FolderMetadata) extends DaCapoFO(repository) {
  
  lazy val path :Path = info.path
  lazy val pathString :String = info.path.toString
  
  val canRead :Boolean = true
  
  def canWrite() :Boolean = info.canWrite
  def getName() :String = info.path.name
  
  val isFolder :Boolean = true
  val isData :Boolean = false
  val isLink :Boolean = false
    
  def isHidden() :Boolean = info.hidden
     
  /**
   * A folder reports 0 as its modification time and -1 as its length instead of values from its
   * metadata.
   */
  def lastModified() :Long = 0
  def getLength() :Long = -1
  
  def getInputStream() :InputStream = throw new IOException("Folder has no input stream")
  def getOutputStream(append:Boolean) = throw new IOException("Folder has no output stream")

  /**
   * The child path is this folder's path joined with the name through Path's / operator, and the
   * repository decides whether that child exists.
   */
  override def getChild(name :String) :Option[FileObject] = repository.getFile(info.path / name)
  def getChildren() :List[FileObject] = repository.getChildren(info.path)
  
  def createFolder(name :String) :FileObject = repository.createFolder(info.path / name)
  def createData(name :String ) :FileObject = repository.createData(info.path / name)
  
  def createTempFolder() :FileObject = repository.createTempFolder(Some(info.path))
  def createTempData(mimeType:MimeType) :FileObject = repository.createTempData(mimeType, Some(info.path))
    
  /**
   * Throws IOException when the path no longer resolves in the repository.
   */
  def refresh() = repository.getFile(info.path).getOrElse(throw new IOException("Folder no longer available"))
}

class DaCapoFileObject(repository :DaCapoRepository, val info :FileMetadata) extends DaCapoFO(repository) {
  
  lazy val path :Path = info.path
  lazy val pathString :String = info.path.toString
  
  val canRead :Boolean = true
  val isLink :Boolean = false
    
  def isHidden() :Boolean = info.hidden

  def canWrite() :Boolean = info.canWrite
  def getName() :String = info.path.name

  /**
   * Length and timestamp come from the metadata's version record.
   */
  def getLength() :Long = info.version.len
  def lastModified() :Long = info.version.ts
  
  /**
   * Tags are sorted and joined with single spaces, so tags b and a give "a b".
   */
  override def getTags() :String = info.tags.toList.sorted.mkString(" ")
    
  override def copy(targetFolder:FileObject, name:String) :FileObject = super.copy(targetFolder, name)
  override def move(targetFolder:FileObject, name:String) :FileObject = super.move(targetFolder, name)
  
  def isFolder() :Boolean = false
  def isData() :Boolean = true
  
  override def getChild(name :String) :Option[FileObject] = None
  def getInputStream() :InputStream = repository.getInputStream(info.path)
  def getOutputStream(append:Boolean):OutputStream = repository.getOutputStream(info.path, append)
  
  def getChildren() :List[FileObject] = List()
  def createFolder(name:String) :FileObject = throw new IllegalStateException("Can't create child of file")
  def createData(name:String) :FileObject = throw new IllegalStateException("Can't create child of file")
  def createTempFolder() :FileObject = throw new IllegalStateException("Can't create child of file")
  def createTempData(mimeType:MimeType) :FileObject = throw new IllegalStateException("Can't create child of file")
 
  def refresh() = repository.getFile(info.path).getOrElse(throw new IOException("File no longer available"))
}
