/*
 * Exercises ClientRepository against one RemoteServer, started lazily and shared by all tests,
 * with /fs/docs made up front. The tests cover listing file systems, writes that reach the server
 * only on close, creating, renaming, pasting and deleting, tags and search, versions, and etags
 * together with the RemoteTransaction read cache. The server state is shared, so each test uses
 * its own file names.
 */
package com.alvator.v2.repository.client

import java.io.{File, IOException}
import java.nio.file.Files

import org.junit.Test
import org.junit.Assert._

import com.alvator.arch.Path
import com.alvator.stubs.RemoteServer
import com.alvator.v2.repository.FileObject

object ClientRepositoryTest {
  lazy val server: RemoteServer = { val s = RemoteServer.start(); s.folder("/fs/docs"); s }
}

class ClientRepositoryTest {
  import ClientRepositoryTest.server
  val repo = new ClientRepository(server.connInfo)

  def read(fo: FileObject): String = { val in = fo.getInputStream; try new String(in.readAllBytes, "UTF-8") finally in.close() }
  def write(fo: FileObject, s: String, append: Boolean = false): Unit = { val out = fo.getOutputStream(append); out.write(s.getBytes("UTF-8")); out.close() }
  def root = repo.getFileSystems.find(_.getName == "fs").get.getRoot

  @Test def listsFileSystems(): Unit = {
    server.folder("/other")
    assertEquals(Set("fs", "other"), repo.getFileSystems.map(_.getName).toSet)
    assertEquals(Path("/fs"), root.getPath)
    assertEquals(List("docs"), root.getChildren.map(_.getName))
    // A RemoteFileSystem built for a name the server lacks still gives a root with path /none.
    assertEquals(Path("/none"), new RemoteFileSystem(repo, "none").getRoot.getPath)
  }

  @Test def writesOnCloseAndReads(): Unit = {
    val fo = repo.createData("/fs/docs/a.txt")
    val out = fo.getOutputStream
    out.write("hello".getBytes("UTF-8"))
    // The stream is still open, so nothing has reached the server yet and a read gives empty
    // contents.
    assertEquals("", read(fo))
    out.close()
    // getFile accepts the "repository:" prefix as well as a plain path.
    assertEquals("hello", read(repo.getFile("repository:/fs/docs/a.txt").get))
    write(fo, " world", append = true)
    assertEquals("hello world", read(fo))
    // "hello" plus " world" is 5 + 6 = 11 bytes.
    assertEquals(11L, fo.getLength)
  }

  @Test def createsPastesAndDeletes(): Unit = {
    val d = root.createFolder("made")
    val f = d.createData("x.txt")
    // Creating a folder that already exists throws IOException.
    try { root.createFolder("made"); fail("created twice") } catch { case _: IOException => }
    f.rename("y.txt")
    assertEquals(List("y.txt"), d.getChildren.map(_.getName))
    // paste copies rather than moves, since f is still reported at /fs/made/y.txt just below.
    repo.paste(Seq(f), repo.getFile("/fs/docs").get)
    assertTrue(repo.getFile("/fs/docs/y.txt").isDefined)
    repo.addRecentFile(f)
    assertEquals(Seq("/fs/made/y.txt"), server.recentFiles)
    f.delete()
    assertEquals(Nil, d.getChildren)
    d.delete()
    assertEquals(None, repo.getFile("/fs/made"))
    assertEquals(None, repo.getFile("/fs/nothing/here"))
  }

  @Test def setsAndSearchesTags(): Unit = {
    val fo = repo.createData("/fs/docs/t.txt")
    // Tags are given newline-separated and come back space-separated. Search matches both words
    // even in the other order.
    repo.setTags(fo, "red\nblue")
    assertEquals("red blue", fo.getTags)
    assertEquals(List("/fs/docs/t.txt"), repo.search("blue red").map(_.getPathString))
    assertEquals(Nil, repo.search("green"))
  }

  @Test def listsWritesRevertsAndDeletesVersions(): Unit = {
    val fo = repo.getFile(Path("/fs/docs")).get.createData("v.txt")
    write(fo, "one")
    write(fo, "two")
    val first = repo.getVersions(fo).head
    assertEquals(List("3", "3"), repo.getVersions(fo).map(_.len))
    val file = File.createTempFile("version", ".txt")
    repo.write(fo, first, file)
    assertEquals("one", new String(Files.readAllBytes(file.toPath), "UTF-8"))
    repo.revert(fo, first)
    assertEquals("one", read(fo))
    repo.delete(fo, first)
    // Two writes give two versions of 3 bytes each, and revert adds a third holding "one".
    // Deleting the first version therefore leaves two.
    assertEquals(2, repo.getVersions(fo).size)
    assertFalse(repo.getVersions(fo).contains(first))
  }

  @Test def etagLengthAndChangedContents(): Unit = {
    val fo = repo.getFile(Path("/fs/docs")).get.createData("e.txt")
    write(fo, "abc")
    val etag = repo.getETag(fo)
    assertTrue(etag.isDefined)
    // A folder has no etag.
    assertEquals(None, repo.getETag(root))
    assertEquals(3L, repo.getLength(fo))
    // updateLocalState returns a positive value and records the current etag on the file object.
    assertTrue(repo.updateLocalState(fo) > 0)
    assertEquals(etag, fo.etag)
    // Inside a transaction, repeated reads go through the per-run cache. After the server's copy
    // changes, the next read still returns the new bytes.
    RemoteTransaction.run {
      assertEquals("abc", read(fo))
      assertEquals("abc", read(fo))
      server.find(Path("/fs/docs/e.txt")).get.write("xyz".getBytes("UTF-8"))
      assertEquals("xyz", read(fo))
    }
    // The write made directly on the server gave the file a new etag.
    assertNotEquals(etag, repo.getETag(fo))
  }
}
