package com.alvator.v2.repository

/** A top folder of a repository: its root's path is the file system's name. */
trait FileSystem {
  def getName(): String
  def getRoot(): FileObject
  def getRepository(): Repository
  /** The object at a path relative to the root. */
  def find(path: String): Option[FileObject]
}
