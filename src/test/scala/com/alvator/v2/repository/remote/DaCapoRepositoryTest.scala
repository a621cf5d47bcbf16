/*
 * Tests DaCapoRepository against the test server's DaCapo actor, working as ann, whose User and
 * Temp roots the companion creates once. The tests cover creating, writing, renaming and deleting
 * files and folders, and a 600000-byte file written and read in chunks. They also cover
 * FileReceiver's handling of out-of-order and empty chunk streams, temp names with the mime
 * extension, and the hidden .recent folder of links.
 */
package com.alvator.v2.repository.remote

import scala.util.Try

import akka.util.ByteString
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.api.DaCapoAPI.{EnsureRepositoryRootsExist, FileChunk, PutChunksStart}
import com.alvator.api.RecentFilesAPI.AddRecentFile
import com.alvator.api.DaCapoSettings.{getDaCapoClient, waitFor}
import com.alvator.arch.{DomainKeeper, MimeTypes, Path, enrichInputStream}
import com.alvator.arch.security.Authentication
import com.alvator.http.server.ExceptionResponse
import com.alvator.v2.repository.FileObject

object DaCapoRepositoryTest {
  val ann = TestServer.user("ann")
  lazy val repo = {
    TestServer.system
    TestServer.userGroups()
    getDaCapoClient(TestServer.domain) ! EnsureRepositoryRootsExist(ann)
    new DaCapoRepository(TestServer.domain)
  }
  /**
   * Forces the one-time setup, then runs the block with ann's credentials; every repository call
   * in these tests goes through it. The chunk test instead passes ann straight to FileReceiver.
   */
  def as[T](block: => T): T = { repo; Authentication.withCredentials(ann)(block) }
  def write(fo: FileObject, bytes: Array[Byte], append: Boolean = false): Unit = {
    val os = fo.getOutputStream(append); os.write(bytes); os.close()
  }
  def read(fo: FileObject): String = new String(fo.getInputStream.contents, "UTF-8")
  /**
   * Expects the Try to have failed with an ExceptionResponse. A success or any other exception
   * makes the helper itself throw.
   */
  def code(t: Try[_]): Int = t.failed.get.asInstanceOf[ExceptionResponse].code
}

class DaCapoRepositoryTest {
  import DaCapoRepositoryTest._

  @Test def filesAndFoldersAreCreatedWrittenRenamedAndDeleted(): Unit = as {
    assertEquals(List("Temp", "User"), repo.getFileSystems.map(_.getName))
    // ann's own folder is found by name below the User file system.
    val folder = repo.getFileSystem("User").get.find("ann").get.createFolder("docs")
    val file = folder.createData("a.txt")
    write(file, "hello".getBytes)
    write(file, " world".getBytes, append = true)
    val again = repo.getFile("/User/ann/docs/a.txt").get
    assertEquals(("hello world", 11L), (read(again), again.getLength))
    file.rename("b.txt")
    assertEquals(None, repo.getFile("/User/ann/docs/a.txt"))
    assertEquals(List("b.txt"), folder.getChildren.map(_.getName))
    folder.delete()
    assertEquals(None, repo.getFile("/User/ann/docs/b.txt"))
  }

  @Test def largeWriteAndReadGoInChunks(): Unit = as {
    val bytes = Array.tabulate(600000)(i => (i % 251).toByte)
    val file = repo.createData("/User/ann/big.bin")
    write(file, bytes)
    // refresh() is called first, so the length is read from fresh metadata rather than from the
    // object returned at creation.
    assertEquals(600000L, file.refresh().getLength)
    assertArrayEquals(bytes, file.getInputStream.contents)
  }

  @Test def chunksOutOfSequenceAreRefusedAndNoChunksGiveAnEmptyFile(): Unit = {
    val (handler, bytes) = FileReceiver.receive(ann)
    val path = Path("/User/ann/c.bin")
    handler ! PutChunksStart(path, 4, 2, 2)
    handler ! FileChunk(path, 0, ByteString("ab"))
    // The first chunk covered bytes 0 and 1, so the next must start at offset 2. Offset 3 is out
    // of sequence, and the byte future fails with code 400.
    handler ! FileChunk(path, 3, ByteString("cd"))
    assertEquals(400, code(Try(waitFor(bytes))))
    val (emptyHandler, noBytes) = FileReceiver.receive(ann)
    emptyHandler ! PutChunksStart(path, 0, 0, 2)
    // A start announcing no chunks completes at once with empty bytes.
    assertEquals(ByteString.empty, waitFor(noBytes))
  }

  @Test def tempFilesTakeTheMimeExtensionInTheUsersTempFolderOrTheBase(): Unit = as {
    new DomainKeeper(TestServer.domain).setText(Path("/mime/extension/json"), MimeTypes.JSON.value)
    val temp = repo.createTempData(MimeTypes.JSON)
    // The temp file lands in ann's own folder below Temp, with the extension json.
    assertEquals((Path("/Temp/ann"), "json"), (temp.getPath.parent, temp.getExtension))
    val folder = repo.createTempFolder()
    // A temp file created from a folder lands inside that folder.
    assertEquals(folder.getPath, folder.createTempData(MimeTypes.JSON).getPath.parent)
  }

  @Test def recentFilesAreLinksThatChildrenKeep(): Unit = as {
    val file = repo.createData("/User/ann/r.txt")
    repo.addRecentFile(file)
    // Exactly one link is expected in .recent.
    val List(link) = repo.getChildren(Path("/User/ann/.recent"))
    assertTrue(link.isLink && repo.getFile("/User/ann/.recent").get.isHidden)
    assertEquals(Some(file), link.resolve())
    // A path through the link resolves to the target file's own path.
    assertEquals(file.getPath, repo.getFile("/User/ann/.recent/r.txt").get.getPath)
    assertTrue(link.refresh().isLink)
    file.delete()
    // Once the target is deleted, the path through the link gives None.
    assertEquals(None, repo.getFile("/User/ann/.recent/r.txt"))
    // links of two users that point at each other
    val bob = TestServer.user("bob")
    getDaCapoClient(TestServer.domain) ! EnsureRepositoryRootsExist(bob)
    getDaCapoClient(TestServer.domain) ! AddRecentFile(ann, Path("/User/bob/.recent/x"))
    getDaCapoClient(TestServer.domain) ! AddRecentFile(bob, Path("/User/ann/.recent/x"))
    // ann's x links to bob's x, which links back. Looking the path up gives None instead of
    // following the cycle.
    assertEquals(None, repo.getFile("/User/ann/.recent/x"))
  }
}
