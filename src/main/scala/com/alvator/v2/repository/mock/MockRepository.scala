/*
 * Stub repository that keeps added file systems in a list and numbers temporary names with an
 * atomic counter; recent files are ignored.
 */
package com.alvator.v2.repository.mock

import com.alvator.v2.repository.{FileObject, FileSystem, AbstractRepository}

import java.util.concurrent.atomic.AtomicInteger

import scala.collection.mutable.ListBuffer

class MockRepository extends AbstractRepository {
  
  private val fileSystems = new ListBuffer[FileSystem]
  private val tempNo = new AtomicInteger
  
  def getFileSystems() :List[FileSystem] = fileSystems.toList

  def addFileSystem(fs:MockFileSystem) :Unit = fileSystems += fs

  def addRecentFile(fo :FileObject) :Unit = {}
  
  /**
   * The counter starts at zero and increments before use, so names run Temp1, Temp2 and onward,
   * one number per call.
   */
  protected[mock] def nextTempName() :String = "Temp" + tempNo.incrementAndGet() 

}
