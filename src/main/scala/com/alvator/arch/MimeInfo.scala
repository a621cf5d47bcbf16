/*
 * Two MimeInfo sources for MIME types, file extensions and icon bytes. ZKMimeInfo reads them from
 * a DomainKeeper node tree and RemoteMimeInfo fetches them over HTTP from a remote server. Each
 * failed lookup falls back to something, such as an empty list, an empty map or the default icon
 * data, so a caller never receives an error.
 */
package com.alvator.arch

import com.alvator.http.client._

class ZKMimeInfo(val dk: DomainKeeper) extends MimeInfo {
  import MimeInfo._

  protected def loadMimeTypes(path: String, name: String): List[MimeType] =
    loadMimeTypes(Path(path), name)

  protected def loadMimeTypes(path: Path, name: String): List[MimeType] = {
      // Each child node name is prefixed with the group name, so name "image" with child "png"
      // gives MimeType("image/png").
      val nameSlash = name + "/"
      dk.getChildren(path / name).map(s => new MimeType(nameSlash + s)).toList
  }

  /**
   * Keys are extension node names; if getText yields nothing for one, that extension is left out
   * of the map.
   */
  protected def loadExtensions(): Map[String, MimeType] = Map.empty ++ {
    for {
      ext ← dk.getChildren(extensionPath)
      mime ← dk.getText(extensionPath / ext)
    } yield (ext → new MimeType(mime))
  }
  
  protected def loadIconData(mimeType: MimeType): Array[Byte] = {
    val path = mimePath / mimeType.value / "[icon]"
    dk.getData(path) match {
      case Some(data)                           ⇒ data
      // This stops the recursion: when even the default type has no icon, the built-in defaultData
      // is returned.
      case None if mimeType == DefaultMimeType  ⇒ defaultData
      case None ⇒
        warn( "Can't load icon data from " + path )
        // A missing icon is retried once under DefaultMimeType, so there are at most two lookups.
        loadIconData(DefaultMimeType)
    }
  }
}
  
class RemoteMimeInfo(val connInfo: RemoteConnectionInfo) extends MimeInfo {
  protected def loadMimeTypes(path: String, name: String): List[MimeType] = {
    val url = connInfo.buildUrl(connInfo.urlMimePath   / "mime-type" / name)
    Http(GET(url), asXml) match {
      case Right(xml) ⇒ (xml \"mime-type").map(n ⇒ new MimeType(n ^ "@value")).toList
      // Any HTTP or parse failure is logged and gives an empty list, the same result as a group
      // with no types.
      case Left(msg)  ⇒ msg.log(this); Nil
    }
  }
  
  protected def loadExtensions(): Map[String, MimeType] = {
    val url = connInfo.buildUrl(connInfo.urlMimePath   / "extension")
    Http(GET(url), asXml) match {
      case Right(xml) ⇒ (xml \ "extension").map { n ⇒
          val ext = n ^ "@ext"
          val mimeType = new MimeType(n ^ "@mime-type")
          ext → mimeType
      }.toMap
      case Left(msg)  ⇒ msg.log(this); Map()
    }
  }
  
  protected def loadIconData(mimeType: MimeType): Array[Byte] = {
    val url = connInfo.buildUrl(connInfo.urlMimePath / "icon" / mimeType.value)
    Http(GET(url), asBytes) match {
      case Right(bytes) ⇒ bytes
      // Unlike ZKMimeInfo, a failed fetch goes straight to defaultData and does not retry with the
      // default type.
      case Left(msg)    ⇒ msg.log(this); defaultData
    }
  }
}
