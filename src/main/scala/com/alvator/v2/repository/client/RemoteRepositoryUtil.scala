package com.alvator.v2.repository.client

import java.io.{ByteArrayInputStream, FileNotFoundException, IOException, InputStream, OutputStream}
import java.net.URLEncoder

import scala.collection.JavaConverters._
import scala.xml.Node

import com.alvator.arch.{Glob, GlobMatcher, LogMessage, MimeType, Path}
import com.alvator.arch.util.URLUtil.encodePath
import com.alvator.http.client._
import com.alvator.v2.repository.{FileObject, FileSystem}

import RemoteFileObject._

/**
 * The repository of a remote server, over HTTP. Each object has the URL serverUrl + its path:
 * GET gives a file's contents (ETag header; If-None-Match answered 304) or a folder's listing,
 * `<folder name access>` holding one `<folder name access/>` or
 * `<file name access length modified/>` per child; the listing of the root holds the file systems.
 * GET with ?query=info gives the object's own element, ?query=versions `<versions>` of `<v/>`,
 * ?query=properties `<properties>` of `<p/>`, ?query=acl `<acl>` and ?query=effective-acl
 * `<effective-acl>`. POST writes a file's contents (?action=append adds to them), and POST with
 * ?action=create-folder, create-data (at the new path), create-temp-folder,
 * create-temp-data&mime-type= (in the folder), rename&name=, delete or delete-permanently does
 * that, the create actions answering the new object's element; ?action=set-tags takes the tags
 * posted as text, ?action=revert-version&versionId= and delete-version&versionId= act on a
 * version, and GET ?query=version&versionId= gives its contents; HEAD gives ETag and
 * X-Elx.LastModified. searchTagsUrl?tags= answers a JSON list of {name, path, hidden} (path being
 * the folder's); POST recentFilesUrl?path= adds a recent file. toolUrl?action=paste&target=
 * copies the paths posted, one a line, into the target folder. Objects and contents read inside
 * a RemoteTransaction are kept for it; contents are checked against their ETag before reuse.
 */
class RemoteRepositoryUtil(repository: AbstractRemoteRepository) {

  private def url(path: Path): String = repository.serverUrl + encodePath(path.toString)

  def getURL(fo: FileObject): String = url(fo.getPath)

  private def enc(s: String): String = URLEncoder.encode(s, "UTF-8")

  private def orFail[T](result: Either[LogMessage, T]): T = result.fold(msg => throw new IOException(msg.msg), identity)

  private def build(parentPath: Path, n: Node): RemoteFileObject = {
    def attr(name: String) = (n \ ("@" + name)).text
    val fo = new RemoteFileObject(repository, parentPath, attr("name"), n.label == "file", attr("access"))
    if (fo.isData) {
      fo.setLength(attr("length").toLong)
      fo.setLastModified(attr("modified").toLong)
    }
    RemoteTransaction.putCachedFO(fo.getPathString, fo)
    fo
  }

  /** The object at path, None when the server has none. */
  def getFO(path: Path): Option[RemoteFileObject] =
    RemoteTransaction.getCachedFO(path.toString) orElse orFail(Http(GET(url(path) + "?query=info"), { r =>
      if (r.code == 404) Right(None) else asXml(r).right.map(n => Some(build(path.parent, n)))
    }))

  /** The objects in the folder path.parent whose names match the pattern path.name. */
  def getFOs(path: Path): java.util.List[FileObject] = {
    val glob = Glob(path.name)
    getFO(path.parent).toList.flatMap(getChildren).filter(fo => GlobMatcher.matches(fo.getName, glob)).asJava
  }

  def getRoot(fs: RemoteFileSystem): Either[LogMessage, RemoteFileObject] =
    Http(GET(url(fs.path) + "?query=info"), asXml).right.map(n => build(fs.path.parent, n))

  def getFileSystem(repository: AbstractRemoteRepository, fo: RemoteFileObject): FileSystem =
    new RemoteFileSystem(repository, fo.getPath.domainName)

  def getChild(fo: RemoteFileObject, name: String): Option[FileObject] = getFO(fo.getPath / name)

  def getChildren(fo: RemoteFileObject): List[FileObject] =
    orFail(Http(GET(url(fo.getPath)), asXml)).child.filter(n => n.label == "file" || n.label == "folder")
      .map(n => build(fo.getPath, n)).toList

  def getVersions(fo: RemoteFileObject): List[Version] =
    (orFail(Http(GET(getURL(fo) + "?query=versions"), asXml)) \ "v").map(Version(_)).toList

  def getProperties(fo: RemoteFileObject): List[Property] =
    (orFail(Http(GET(getURL(fo) + "?query=properties"), asXml)) \ "p").map(Property(_)).toList

  def getAccessControlEntries(fo: RemoteFileObject): List[AccessControlEntry] =
    AccessControlEntry.toAces(orFail(Http(GET(getURL(fo) + "?query=acl"), asXml)))

  def getEffectiveAccessControlEntries(fo: RemoteFileObject): EffectiveAces =
    AccessControlEntry.toEffectiveAces(orFail(Http(GET(getURL(fo) + "?query=effective-acl"), asXml)))

  /** The contents unless they are still those of etag. */
  def getFileObjectData(etag: Option[String], fo: RemoteFileObject): FileObjectDataResponse = {
    val request = GET(getURL(fo)).withHeaders(etag.map("If-None-Match" -> _).toMap)
    orFail(Http(request, { r =>
      r.code match {
        case 304 => Right(NotChanged(etag))
        case 404 => Right(NotFound)
        case _ => asBytes(r).right.map(FileObjectData(r.header("ETag"), _))
      }
    }))
  }

  def getInputStream(fo: RemoteFileObject): InputStream = {
    val key = fo.getPathString
    val cached = RemoteTransaction.getCachedBytes(key)
    getFileObjectData(cached.map(_.etag).filter(_.nonEmpty), fo) match {
      case FileObjectData(etag, data) =>
        RemoteTransaction.putCachedBytes(key, etag.getOrElse(""), data)
        new ByteArrayInputStream(data)
      case NotChanged(_) => cached.get.inputStream
      case NotFound => throw new FileNotFoundException(key)
    }
  }

  def getOutputStream(fo: RemoteFileObject, append: Boolean): OutputStream = new RemoteOutputStream(this, fo, append)

  def writeFile(fo: RemoteFileObject, bytes: Array[Byte], append: Boolean): Unit = {
    RemoteTransaction.deleteCachedBytes(fo.getPathString)
    val action = if (append) "?action=append" else ""
    orFail(Http(POST(getURL(fo) + action).withBytes(bytes, "application/octet-stream"), ignore))
    fo.setLength(if (append) fo.getLength + bytes.length else bytes.length)
  }

  private def create(path: Path, query: String): RemoteFileObject =
    build(path.parent, orFail(Http(POST(url(path) + query), asXml)))

  def createFolder(fo: RemoteFileObject, name: String): FileObject = create(fo.getPath / name, "?action=create-folder")

  def createData(fo: RemoteFileObject, name: String): RemoteFileObject = create(fo.getPath / name, "?action=create-data")

  def createTempFolder(fo: RemoteFileObject): FileObject =
    build(fo.getPath, orFail(Http(POST(getURL(fo) + "?action=create-temp-folder"), asXml)))

  def createTempData(fo: RemoteFileObject, mimeType: MimeType): RemoteFileObject =
    build(fo.getPath, orFail(Http(POST(getURL(fo) + "?action=create-temp-data&mime-type=" + enc(mimeType.value)), asXml)))

  private def forget(fo: RemoteFileObject): Unit = {
    RemoteTransaction.deleteCachedFO(fo.getPathString)
    RemoteTransaction.deleteCachedBytes(fo.getPathString)
  }

  def rename(fo: RemoteFileObject, name: String): Unit = {
    forget(fo)
    orFail(Http(POST(getURL(fo) + "?action=rename&name=" + enc(name)), ignore))
  }

  def delete(fo: RemoteFileObject): Unit = {
    forget(fo)
    orFail(Http(POST(getURL(fo) + "?action=delete"), ignore))
  }

  def deletePermanently(fo: RemoteFileObject): Unit = {
    forget(fo)
    orFail(Http(POST(getURL(fo) + "?action=delete-permanently"), ignore))
  }

  def paste(fos: Seq[FileObject], parent: FileObject): Unit = {
    val paths = fos.map(_.getPathString).mkString("\n")
    orFail(Http(POST(repository.toolUrl + "?action=paste&target=" + enc(parent.getPathString)).withString(paths, "text/plain"), ignore))
  }
}
