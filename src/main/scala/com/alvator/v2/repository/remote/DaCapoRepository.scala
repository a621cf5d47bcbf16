/*
 * Implements the repository on top of a DaCapo client actor: each lookup, create or listing asks
 * that actor, blocks on the reply through waitFor, and turns the returned metadata into file
 * system, folder, file or link objects. Links are resolved by further metadata requests that track
 * the links already followed. Reads fetch content through FileReceiver, while writes are buffered
 * in memory and sent only when the output stream is closed. Rename, delete and recent-file updates
 * are sent without awaiting a reply. Chunk size, timeouts and read-monitoring globs come from the
 * elixir.dacapo configuration, read once by the companion object.
 */
package com.alvator.v2.repository
package remote

import java.io.{IOException, InputStream, OutputStream}
import java.util.concurrent.TimeUnit

import akka.actor._
import akka.util._

import scala.concurrent._

import com.typesafe.config.Config

import com.alvator.arch._
import com.alvator.arch.security.Authentication
import com.alvator.ask._
import com.alvator.api.DaCapoAPI.{Metadata => DCMetadata, _}
import com.alvator.api.RecentFilesAPI.AddRecentFile
import com.alvator.api.DaCapoSettings._
import com.alvator.v2.repository.mock.OnCloseOutputStream

class DaCapoRepository(val domain: Domain) extends Repository {
	def this() = this(Authentication.domain)

	/**
	 * A def, so credentials are read again for every request rather than fixed at construction.
	 */
	protected def creds(): Credentials = Authentication.credentials

	import DaCapoRepository._

	/**
	 * Lists the root's children, sorted by name; children that are not folders are dropped by
	 * buildFileSystem.
	 */
	def getFileSystems(): List[FileSystem] = waitFor {
		(dacapo ? GetChildren(
			creds,
			new Path(Nil)
		)).map(info => info.children.toList.sortBy(_.path.name).flatMap(md => buildFileSystem(md)))
	}

	/**
	 * Any failed request becomes None, and so does metadata that is not a folder.
	 */
	def getFileSystem(name: String): Option[FileSystem] = {
		scala.util.Try(waitFor {
			(dacapo ?GetMetadata(
				creds,
				new Path(List(name))
			))
		}).toOption.flatMap { md => buildFileSystem(md) }
	}

	def getFile(name: String): Option[FileObject] = getFile(Path(name))

	def getFile(path: Path): Option[FileObject] = getFile(path, Set())

	// seen: the links already followed to reach path
	private def getFile(path: Path, seen: Set[Path]): Option[FileObject] = {
		// Any failure, including a timeout or a link that cannot be resolved, comes back as None
		// rather than an exception.
		scala.util.Try(waitFor {
			(dacapo ?GetMetadata(
				creds,
				path
			))
		}).map(buildFileObject(_, seen)).toOption
	}

	/**
	 * Because recover follows map, an IOException from resolving a link inside buildFileObject
	 * also yields None.
	 */
	def getAsyncFile(path: Path): Future[Option[FileObject]] =
		(dacapo ?GetMetadata(creds, path))
			.map { md => Some(buildFileObject(md)) }
			.recover { case x => None }

	/**
	 * Only the domain name of the parsed path is used, so any deeper path gives the same file
	 * system.
	 */
	def getFileSystemPart(name: String): Option[FileSystem] =
		getFileSystem(Path(name).domainName)

	def createData(name: String) = createData(Path(name))

	def createData(path: Path) = {
		val fmd =
			waitFor {
				(dacapo ? AddFileOk(
					creds,
					path.parent,
					path.name,
					None))
			}
		buildFileObject(fmd)
	}

	def createFolder(name: String): FileObject = createFolder(Path(name))

	def createFolder(path: Path) = {
		val fmd =
			waitFor {
				(dacapo ? AddFolderOk(
					creds,
					path.parent,
					path.name))
			}
		buildFileObject(fmd)
	}

	def createTempData(mimeType: MimeType): FileObject =
		createTempData(mimeType, None)

	def createTempFolder(): FileObject =
		createTempFolder(None)

	def createTempData(mimeType: MimeType, base: Option[Path]): FileObject = {
		val fmd =
			waitFor {
				(dacapo ?AddTempFileOk(
					creds,
					mimeType,
					base,
					None))
			}
		buildFileObject(fmd)
	}

	def createTempFolder(base: Option[Path] = None): FileObject = {
		val fmd =
			waitFor {
				(dacapo ?AddTempFolderOk(
					creds,
					base))
			}
		buildFileObject(fmd)
	}

	/**
	 * Unlike getFile, links among the children are kept as link objects and not followed.
	 */
	def getChildren(path: Path): List[FileObject] = waitFor {
		(dacapo ?GetChildren(
			creds,
			path
		)).map(info => for {
			md <- info.children.toList.sortBy(_.path.name)
		} yield buildFileObjectPreservingLink(md))
	}

	def getInputStream(path: Path): InputStream = {
		monitorReads(path)
		// The fetch result is awaited before the stream is handed back.
		waitFor(FileReceiver.fetch(creds, path)).iterator.asInputStream
	}

	def getOutputStream(path: Path, append: Boolean): OutputStream = {
		val bsb = new ByteStringBuilder

		// Writes the buffered bytes once the stream is closed
		def send(): Unit = {
			val bytes = bsb.result().compact
			// Only a buffer larger than chunkSize goes through FileSender and waits for
			// completion; a buffer of exactly chunkSize goes as one message.
			if (bytes.length > chunkSize) {
				log.info(s"Sending ${bytes.length} via FileSender")
				val md = customWaitFor(FileSender.put(Authentication.credentials, path, append, bytes), Timeout(fileSenderTimeout, TimeUnit.MILLISECONDS))
				log.info(s"After writing completed, size now ${md.version.len}")
			} else {
				// No reply is awaited here, so close returns before the write is applied.
				if(append) dacapo ! (AppendContents(creds, path, bsb.result().compact))
				else dacapo ! (PutContents(creds, path, bsb.result().compact))
			}
		}

		new OnCloseOutputStream(bsb.asOutputStream, send())
	}

	def rename(path: Path, name: String): Unit =
		(dacapo ! (Rename(creds, path, name)))

	def delete(path: Path, permanent: Boolean = false): Unit =
		(dacapo ! (Delete(creds, path, permanent)))

	def addRecentFile(fo: FileObject): Unit = {
		dacapo ! (AddRecentFile(creds, fo.getPath))
	}

	/**
	 * Only file objects carry a version id; folders and anything else give None.
	 */
	def getETag(fo: FileObject): Option[String] = fo match {
		case dfo: DaCapoFileObject => Some(dfo.info.version.id)
		case _ => None
	}

	def dispose(): Unit = ()

	/**
	 * Initialized during construction, so it is set before any method is called on a built
	 * instance.
	 */
	val dacapo: ActorRef = getDaCapoClient(domain)

	private def buildFileSystem(md: DCMetadata): Option[FileSystem] = md match {
		case fmd: FolderMetadata => Some(new DaCapoFileSystem(this, fmd))
		case _ => None
	}

	/**
	 * Example: link A points to B and B back to A; at A, seen holds A when B is read, A is then
	 * seen, and the lookup fails.
	 */
	private def buildFileObject(md: DCMetadata, seen: Set[Path] = Set()): FileObject = md match {
		case fmd: FolderMetadata => new DaCapoFolderObject(this, fmd)
		case fmd: FileMetadata => new DaCapoFileObject(this, fmd)
		case lmd: LinkMetadata => {
			// A link is resolved with a second blocking metadata call, and a missing target, or a
			// link already followed, fails the whole lookup with IOException.
			(if (seen(md.path)) None else getFile(lmd.target, seen + md.path)) getOrElse {
				throw new IOException(s"Invalid link: from ${md.path} to ${lmd.target}")
			}
		}
	}

	private def buildFileObjectPreservingLink(md: DCMetadata): FileObject = md match {
		case fmd: FolderMetadata => new DaCapoFolderObject(this, fmd)
		case fmd: FileMetadata => new DaCapoFileObject(this, fmd)
		case lmd: LinkMetadata => new DaCapoLinkObject(this, lmd)
	}

	implicit val exeCxt: ExecutionContextExecutor = system.dispatcher

	// Logs the call tree when a read path matches one of the configured globs
	private def monitorReads(path: Path): Unit = {
		if(monitorReadsPaths.isEmpty) return
		val ps = path.toString
		if (monitorReadsPaths.exists(g => GlobMatcher.matches(ps, g))) {
			log.info(LoggingHelper.callTree(readCallDepth))
		}
	}

	/**
	 * Timeouts and interruptions from Await are checked exceptions, so they are logged before
	 * being rethrown; runtime exceptions pass through unlogged.
	 */
	def customWaitFor[T](awaitable: Awaitable[T], timeout: Timeout) : T = try {
		Await.result(awaitable, timeout.duration)
	} catch {
		case rte: RuntimeException => throw rte //Rethrow Runtime exceptions
		case e: Exception => {
			log.error(s"Error in customWaitFor: $e")
			throw e //Otherwise something is wrong... log first
		}
	}
}
object DaCapoRepository extends LoggingHelper2 {
//	#region Repository configuration
	val system: ActorSystem = Elixir.get(classOf[ActorSystem])
	val config: Config = system.settings.config.getConfig("elixir.dacapo")

	/**
	 * Bytes above Int.MaxValue do not fit in this Int.
	 */
	val chunkSize: Int = config.getBytes("maximum-chunk-size").toInt
	val monitorReadsPaths: Array[Glob] = {
		import scala.collection.JavaConverters._
		config.getConfig("monitor-reads").getStringList("paths").asScala.toArray.map(Glob(_))
	}
	val readCallDepth: Int = config.getConfig("monitor-reads").getInt("call-depth")
	/**
	 * Converted to milliseconds for the FileSender wait in getOutputStream.
	 */
	val fileSenderTimeout: Long = config.getDuration("file-sender.timeout", TimeUnit.MILLISECONDS)
//	#endregion
}
