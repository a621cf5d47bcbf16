// Stand-in for the product's web server, which is not in this repository: the endpoints that
// `RemoteConnectionInfo` names, on a loopback port, served from the in-memory data below (a
// repository of file systems, folders and files with versions, tags and access lists; users and
// groups; MIME types, extensions and icons; job constraints; the secure-storage key), in the
// formats that `RemoteRepositoryUtil`'s top comment sets out. Requests carry no sign-in: all is
// read and write. `RemoteServer.start()` binds a free port; `main` runs one until stopped.
package com.alvator.stubs

import java.util.concurrent.atomic.AtomicLong
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

import scala.collection.mutable
import scala.io.Source
import scala.xml.{Elem, Node}

import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.json4s.DefaultFormats
import org.json4s.native.Serialization

import com.alvator.api.UserGroupAPI.{Group, User}
import com.alvator.arch.{Crypt, Path, RemoteConnectionInfo}
import com.alvator.v2.job.BasicJobConstraints

class RemoteServer {
  class Item(var name: String, val folder: Boolean) {
    val children = mutable.LinkedHashMap[String, Item]()
    val versions = mutable.ArrayBuffer[Ver]()
    var tags = ""
    var acl = List.empty[(String, String)]
    var modified = System.currentTimeMillis
    def data: Array[Byte] = versions.lastOption.fold(Array.emptyByteArray)(_.data)
    def etag: String = "\"" + versions.lastOption.fold(0L)(_.id) + "\""
    def write(bytes: Array[Byte]): Unit = { versions += Ver(ids.incrementAndGet, bytes); modified = System.currentTimeMillis }
    def copyAs(n: String): Item = {
      val c = new Item(n, folder)
      c.versions ++= versions; c.tags = tags; c.acl = acl
      children.values.foreach(ch => c.children(ch.name) = ch.copyAs(ch.name))
      c
    }
  }
  case class Ver(id: Long, data: Array[Byte], by: String = "remote", ts: Long = System.currentTimeMillis)

  private val ids = new AtomicLong
  val root = new Item("", true)
  val users = mutable.LinkedHashMap[String, User]()
  val groups = mutable.LinkedHashMap[String, Group]()
  val mimeTypes = mutable.LinkedHashSet[String]()
  val extensions = mutable.LinkedHashMap[String, String]()
  val icons = mutable.Map[String, Array[Byte]]()
  val recentFiles = mutable.ArrayBuffer[String]()
  var jobConstraints: Option[BasicJobConstraints] = None
  var storageKey: Option[String] = None

  private implicit val formats = DefaultFormats
  private val pool = new QueuedThreadPool
  pool.setDaemon(true)
  val jetty = new Server(pool)

  def connInfo = RemoteConnectionInfo(s"http://127.0.0.1:${jetty.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort}")

  def find(path: Path): Option[Item] = path.parts.foldLeft(Option(root))((it, n) => it.flatMap(_.children.get(n)))

  /** The folder at path, made with its parents where missing. */
  def folder(path: String): Item =
    Path(path).parts.foldLeft(root)((it, n) => it.children.getOrElseUpdate(n, new Item(n, true)))

  def start(port: Int = 0): RemoteServer = {
    val connector = new ServerConnector(jetty)
    connector.setHost("127.0.0.1")
    connector.setPort(port)
    jetty.addConnector(connector)
    val context = new ServletContextHandler
    context.addServlet(new ServletHolder(servlet), "/*")
    jetty.setHandler(context)
    jetty.start()
    this
  }

  def stop(): Unit = jetty.stop()

  private def elem(it: Item, children: Seq[Node] = Nil): Elem =
    if (it.folder) <folder name={it.name} access="rw">{children}</folder>
    else <file name={it.name} access="rw" length={it.data.length.toString} modified={it.modified.toString}/>

  private def aclXml(it: Item): Elem = <acl>{it.acl.map { case (a, id) => <x id={id}/>.copy(label = a) }}</acl>

  private def files(path: Path, it: Item): Seq[(Path, Item)] =
    it.children.values.toSeq.flatMap(c => if (c.folder) files(path / c.name, c) else Seq(path -> c))

  private object servlet extends HttpServlet {
    override def doGet(req: HttpServletRequest, resp: HttpServletResponse): Unit = handle(req, resp, post = false)
    override def doPost(req: HttpServletRequest, resp: HttpServletResponse): Unit = handle(req, resp, post = true)
  }

  private def handle(req: HttpServletRequest, resp: HttpServletResponse, post: Boolean): Unit = RemoteServer.this.synchronized {
    def param(name: String) = Option(req.getParameter(name))
    def body = Source.fromInputStream(req.getInputStream, "UTF-8").mkString
    def bytes(data: Array[Byte]) = { resp.setContentLength(data.length); resp.getOutputStream.write(data) }
    def text(s: String, contentType: String) = { resp.setContentType(contentType + "; charset=UTF-8"); bytes(s.getBytes("UTF-8")) }
    def xml(e: Elem) = text(e.toString, "text/xml")
    def json(a: AnyRef) = text(Serialization.write(a), "application/json")
    def version(it: Item) = param("versionId").flatMap(v => it.versions.find(_.id.toString == v))
    def notFound() = resp.sendError(404)
    def newItem(parent: Option[Item], name: String, folder: Boolean) = parent.filter(_.folder) match {
      case Some(p) if !p.children.contains(name) =>
        val it = new Item(name, folder)
        p.children(name) = it
        p.modified = System.currentTimeMillis
        xml(elem(it))
      case Some(_) => resp.sendError(409)
      case None => notFound()
    }

    Path(req.getPathInfo).parts match {
      case "repository" :: "content" :: rest =>
        val path = Path(rest)
        val parent = if (rest.isEmpty) None else find(path.parent)
        (find(path), post, param("query"), param("action")) match {
          case (None, true, _, Some("create-folder")) => newItem(parent, path.name, folder = true)
          case (None, true, _, Some("create-data")) => newItem(parent, path.name, folder = false)
          case (None, _, _, _) => notFound()
          case (Some(it), false, None, _) if it.folder => xml(elem(it, it.children.values.map(elem(_)).toSeq))
          case (Some(it), false, None, _) =>
            resp.setHeader("ETag", it.etag)
            resp.setHeader("X-Elx.LastModified", it.modified.toString)
            if (req.getHeader("If-None-Match") == it.etag) resp.setStatus(304) else bytes(it.data)
          case (Some(it), false, Some("info"), _) => xml(elem(it))
          case (Some(it), false, Some("versions"), _) =>
            xml(<versions>{it.versions.map(v => <v id={v.id.toString} by={v.by} ts={v.ts.toString} len={v.data.length.toString}/>)}</versions>)
          case (Some(it), false, Some("properties"), _) =>
            xml(<properties><p name="tags" type="string">{it.tags}</p><p name="length" type="long">{it.data.length}</p></properties>)
          case (Some(it), false, Some("acl"), _) => xml(aclXml(it))
          case (Some(it), false, Some("effective-acl"), _) =>
            val defined = path.parts.inits.find(p => find(Path(p)).exists(_.acl.nonEmpty)).map(Path(_)).getOrElse(Path(Nil))
            xml(<effective-acl path={path.toString} defined-at={defined.toString}>{aclXml(find(defined).get)}</effective-acl>)
          case (Some(it), false, Some("version"), _) => version(it).fold(notFound())(v => bytes(v.data))
          case (Some(it), true, _, None) if !it.folder => it.write(req.getInputStream.readAllBytes)
          case (Some(it), true, _, Some("append")) if !it.folder => it.write(it.data ++ req.getInputStream.readAllBytes)
          case (Some(it), true, _, Some("create-temp-folder")) => newItem(Some(it), "tmp" + ids.incrementAndGet, folder = true)
          case (Some(it), true, _, Some("create-temp-data")) =>
            val ext = extensions.collectFirst { case (e, t) if param("mime-type").contains(t) => "." + e }
            newItem(Some(it), "tmp" + ids.incrementAndGet + ext.getOrElse(""), folder = false)
          case (Some(it), true, _, Some("rename")) => parent.filterNot(_.children.contains(param("name").get)).fold(resp.sendError(409)) { p =>
            p.children.remove(it.name)
            it.name = param("name").get
            p.children(it.name) = it
          }
          case (Some(it), true, _, Some("delete" | "delete-permanently")) => parent.foreach(_.children.remove(it.name))
          case (Some(it), true, _, Some("set-tags")) => it.tags = body
          case (Some(it), true, _, Some("revert-version")) => version(it).fold(notFound())(v => it.write(v.data))
          case (Some(it), true, _, Some("delete-version")) => version(it).fold(notFound())(v => it.versions -= v)
          case _ => resp.sendError(400)
        }
      case List("repository", "search-tags") =>
        val wanted = param("tags").getOrElse("").split("\\s+").filter(_.nonEmpty).toSet
        json(files(Path(Nil), root).filter(f => wanted.subsetOf(f._2.tags.split("\\s+").toSet))
          .map { case (p, it) => Map("name" -> it.name, "path" -> p.toString, "hidden" -> false) }.toList)
      case List("repository", "tool") if param("action").contains("paste") =>
        find(Path(param("target").getOrElse(""))).filter(_.folder).fold(notFound()) { target =>
          for (p <- body.split("\n").map(Path(_)); it <- find(p)) target.children(p.name) = it.copyAs(p.name)
        }
      case List("repository", "recent-files") => param("path").foreach(recentFiles += _)
      case List("mime", "mime-type", family) =>
        xml(<mime-types>{mimeTypes.filter(_.startsWith(family + "/")).map(t => <mime-type value={t}/>)}</mime-types>)
      case List("mime", "extension") =>
        xml(<extensions>{extensions.map { case (e, t) => <extension ext={e} mime-type={t}/> }}</extensions>)
      case "mime" :: "icon" :: t => icons.get(t.mkString("/")).fold(notFound())(bytes)
      case List("usergroup", "user") => json(users.values.toList)
      case List("usergroup", "group") => json(groups.values.toList)
      case List("query", "job-constraints") => jobConstraints.fold(notFound())(json)
      case List("query", "ssk") => storageKey.fold(notFound())(k => text(Crypt.encrypt(k), "text/plain"))
      case _ => notFound()
    }
  }
}

object RemoteServer {
  def start(): RemoteServer = new RemoteServer().start()

  /** Runs one on the port given (else a free one) with an empty file system "default". */
  def main(args: Array[String]): Unit = {
    val server = new RemoteServer
    server.folder("/default")
    server.start(args.headOption.fold(0)(_.toInt))
    println(s"Serving ${server.connInfo.baseUrl}")
    server.jetty.join()
  }
}
