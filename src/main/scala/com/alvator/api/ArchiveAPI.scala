package com.alvator.api

import akka.util.ByteString

import com.alvator.arch.Path

/**
 * What an archive holds. Hidden objects and links are stored under their name with one of the
 * prefixes below, since an archive entry has no such flags; a link's entry holds its target.
 */
object ArchiveAPI {
  val ElxHiddenPrefix = ".elx-hidden."
  val ElxHiddenLinkPrefix = ".elx-hidden-link."
  val ElxLinkPrefix = ".elx-link."

  sealed trait ArchiveContent {
    def name: Path
    def hidden: Boolean
  }
  case class ArchiveFolder(name: Path, hidden: Boolean) extends ArchiveContent
  case class ArchiveFile(name: Path, hidden: Boolean, bytes: ByteString) extends ArchiveContent
  case class ArchiveLink(name: Path, hidden: Boolean, target: String) extends ArchiveContent
}
