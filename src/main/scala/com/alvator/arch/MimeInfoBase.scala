package com.alvator.arch

import com.alvator.arch.security.Authentication

/**
 * MIME types, the file extensions that map to them and their icons. The store layout: the children
 * of `mimePath / "image"` are the subtypes ("png"), each may hold an "[icon]" child; the children of
 * `extensionPath` are extensions whose text is their MIME type.
 */
abstract class MimeInfo extends LoggingHelper {
  import MimeInfo._

  protected def loadMimeTypes(path: String, name: String): List[MimeType]
  protected def loadExtensions(): Map[String, MimeType]
  protected def loadIconData(mimeType: MimeType): Array[Byte]

  /** The icon when not even the default type has one. */
  protected val defaultData: Array[Byte] = Array.empty

  private lazy val extensions = loadExtensions()

  /** The types of one family, such as "image". */
  def getMimeTypes(name: String): List[MimeType] = loadMimeTypes(mimePath.toString, name)

  /** The type of an extension ("png" or ".png"); the default type when it is unknown. */
  def getMimeType(ext: String): MimeType =
    extensions.getOrElse(ext.stripPrefix(".").toLowerCase, DefaultMimeType)

  /** An extension of the type; "" when none maps to it. */
  def getExtension(mimeType: String): String =
    extensions.collectFirst { case (ext, mt) if mt.value == mimeType => ext }.getOrElse("")

  def getIconData(mimeType: MimeType): Array[Byte] = loadIconData(mimeType)
}

object MimeInfo {
  val mimePath = Path("/mime/type")
  val extensionPath = Path("/mime/extension")
  val DefaultMimeType: MimeType = MimeTypes.DEFAULT

  /** The server's view when a RemoteConnectionInfo is registered, else the current domain's store. */
  def getInstance: MimeInfo = Option(Elixir.get(classOf[RemoteConnectionInfo])) match {
    case Some(connInfo) => new RemoteMimeInfo(connInfo)
    case None => new ZKMimeInfo(TokenHelper.forDomain(Authentication.domain).dk)
  }

  def mimeType(ext: String): MimeType = getInstance.getMimeType(ext)
}
