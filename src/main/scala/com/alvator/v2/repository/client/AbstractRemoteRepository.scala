/*
 * Exposes a remote repository to the client, turning repository paths into file objects and making
 * HTTP calls to a server for folder listings, metadata, versions, tags, search and recent files.
 * The abstract type fixes the endpoint URLs and a helper. The implementation passes path lookup,
 * versions, properties and access entries to that helper, and builds its other requests from
 * serverUrl plus the encoded file path. Failed requests are logged through the LoggingHelper this
 * class must be mixed with, then turned into an empty list, zero, None or a bare log line.
 */
package com.alvator.v2.repository.client

import java.io.File
import com.alvator.arch._
import com.alvator.arch.util.URLUtil._
import com.alvator.http.client._
import com.alvator.v2.repository._

import AbstractRemoteRepository._

object AbstractRemoteRepository {
  /**
   * One entry of the JSON list that search receives; name joined under path locates the file, and
   * hidden is not read here.
   */
  case class SearchResult(name: String, path: String, hidden: Boolean)
}

abstract class AbstractRemoteRepository extends AbstractRepository {
  def serverUrl(): String
  def searchTagsUrl(): String
  def toolUrl(): String
  def recentFilesUrl(): String

  def util(): RemoteRepositoryUtil

  def getTags(fo: RemoteFileObject): String
}

abstract class AbstractRemoteRepositoryImpl extends AbstractRemoteRepository { this: LoggingHelper =>
  val util = new RemoteRepositoryUtil(this)

  /**
   * Each folder child becomes one RemoteFileSystem named by its name attribute, in document order.
   */
  private def buildFileSystems(n: xml.Node): List[FileSystem] =
    (n \ "folder").map(fs => new RemoteFileSystem(this, fs ^ "@name")).toList

  override def getFile(s: String): Option[FileObject] = {
    // "repository:docs/a.txt" becomes "docs/a.txt"; a string without the prefix is used unchanged.
    val name = s.stripPrefix("repository:")
    // A NullPointerException is logged as an error with its stack, any other exception only at
    // debug level; both give None.
    try util.getFO(Path(name)) catch {
    case npe: NullPointerException =>
      error(s"getFile($s): " + npe, npe)
      None
    case ex : Exception =>
      debug(ex.toString)
      None
    } 
  }
  def getFile(path: Path): Option[RemoteFileObject] =
    try util.getFO(path) catch {
    case npe: NullPointerException =>
      error(s"getFile($path): " + npe, npe)
      None
    case ex : Exception =>
      debug(ex.toString)
      None
    }

  def getFiles(s: String): java.util.List[FileObject] = {
    // strip the "repository:" prefix
    val name = if (s.startsWith("repository:")) s.substring(11) else s
    try util.getFOs(Path(name)) catch {
    case npe: NullPointerException =>
      error(s"getFiles($s): " + npe, npe)
      java.util.Collections.emptyList()
    case ex : Exception =>
      debug(ex.toString)
      java.util.Collections.emptyList()
    }
  }

  override def getFileSystems(): List[FileSystem] = {
    def logError(msg: LogMessage): List[FileSystem] = { msg.log(this); Nil }
    // The server root is fetched as XML; a failed request is logged and yields no file systems.
    Http(GET(serverUrl), asXml).fold(logError, buildFileSystems)
  }

  def getVersions(fo: RemoteFileObject): List[Version] = util.getVersions(fo)
  def getProperties(fo: RemoteFileObject): List[Property] = util.getProperties(fo)

  def getTags(fo: RemoteFileObject): String = {
    val allProps = getProperties(fo)
    // A file without a tags property gives an empty string.
    allProps.find(_.name == "tags").map(_.value).getOrElse("")
  }

  def getLength(fo: RemoteFileObject): Long = {
    val allProps = getProperties(fo)
    // A missing length gives 0, but a non-numeric value makes toLong throw out of this method.
    allProps.find(_.name == "length").map(_.value.toLong).getOrElse(0L)
  }

  def getAccessControlEntries(fo: RemoteFileObject): List[AccessControlEntry] = util.getAccessControlEntries(fo)
  def getEffectiveAccessControlEntries(fo: RemoteFileObject): EffectiveAces = util.getEffectiveAccessControlEntries(fo)

  def updateLocalState(fo: RemoteFileObject): Long = {
    def extractState(r: Response): Either[LogMessage, Long] = {
      val etag = r.header("ETag")
      if (etag.isEmpty) warn(s"ETag not available for ${fo.getPath}")
      // The header value goes to setEtag even when it is absent.
      fo.setEtag(etag)

      val lastModified = r.header("X-Elx.LastModified")
      if (lastModified.isEmpty) warn(s"LastModified not available for ${fo.getPath}")
      // A missing or non-numeric X-Elx.LastModified header yields 0.
      Right(lastModified.flatMap(_.toOptLong).getOrElse(0L))
    }

    val ret = Http(HEAD(util.getURL(fo)), extractState)
    // A failed request is logged and also returns 0, so callers cannot tell it apart from a
    // missing header.
    ret.left.map { msg => msg.log(this); 0L }.merge
  }

  def revert(fo: RemoteFileObject, ver: Version) {
    // ver.id is appended without URL encoding.
    val url = getURL(fo) + "?action=revert-version&versionId=" + ver.id
    Http(POST(url), ignore).fold(_.log(this), a => info(s"reverted ${fo.getName}, ${ver.id}"))
  }

  def delete(fo: RemoteFileObject, ver: Version) {
    val url = getURL(fo) + "?action=delete-version&versionId=" + ver.id
    Http(POST(url), ignore).fold(_.log(this), a => info(s"delete ${fo.getName}, ${ver.id}"))
  }

  def write(fo: RemoteFileObject, ver: Version, file: File) {
    val url = getURL(fo) + "?query=version&versionId=" + ver.id
    // The version's content is streamed into file; a failure is only logged.
    Http(GET(url), asFile(file)).left foreach { msg => msg.log(this) }
  }

  def paste(fos: Seq[FileObject], parent: FileObject) {
    util.paste(fos, parent)
  }

  def getETag(fo: FileObject): Option[String] = {
    // Folders have no ETag, so no request is sent for them.
    if (fo.isFolder) None
    else Http(HEAD(getURL(fo)), header("ETag")).fold(msg => { msg.log(this); None }, identity)
  }

  def setTags(fo: FileObject, tags: String) {
    val url = getURL(fo) + "?action=set-tags"
    // Line breaks and tabs become spaces, so "a\nb" is sent as "a b".
    val data = tags.replace("\n", " ").replace("\r", " ").replace("\t", " ")
    val ret = Http(POST(url).withString(data, "text/plain"), ignore)
    ret.fold(_.log(this), a => info(s"${fo.getPath} tags set to $tags"))
  }

  def setTags(fo: FileObject, tags: String, asToken: String) {
    // asToken is appended without URL encoding.
    val url = getURL(fo) + "?action=set-tags&as=" + asToken
    val data = tags.replace("\n", " ").replace("\r", " ").replace("\t", " ")
    val ret = Http(POST(url).withString(data, "text/plain"), ignore)
    ret.fold(_.log(this), a => info(s"${fo.getPath} tags set to $tags"))
  }

  def search(tags: String): List[RemoteFileObject] = {
    implicit val jsonFormats = org.json4s.DefaultFormats

    def buildFileObject(sr: SearchResult): Option[RemoteFileObject] = {
      getFile(Path(sr.path) / sr.name)
    }

    val data = tags.replace("\n", " ").replace("\r", " ").replace("\t", " ")
    // The normalised tags are URL-encoded, so "x y" becomes "x+y".
    val url = searchTagsUrl + "?tags=" + java.net.URLEncoder.encode(data, "UTF-8")
    Http(GET(url), asJsonObject[List[SearchResult]]).fold({ msg =>
      msg.log(this); Nil
    }, { srs =>
      // Results whose path no longer resolves are dropped, so the logged count can be lower than
      // the server's.
      val list = srs.flatMap(buildFileObject)
      info(s"search returned ${list.size} items")
      list
    })
  }

  def addRecentFile(fo: FileObject) {
    val url = recentFilesUrl + "?path=" + java.net.URLEncoder.encode(fo.getPathString, "UTF-8")
    Http(POST(url), ignore).fold(_.log(this), a => info(s"addRecentFile: ${fo.getPath}"))
  }

  private def getURL(fo: FileObject): String =
    // Every per-file action URL in this class is built on this value.
    serverUrl + encodePath(fo.getPathString)

}
