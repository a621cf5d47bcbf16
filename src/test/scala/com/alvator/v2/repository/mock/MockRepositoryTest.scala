/*
 * Tests the in-memory MockRepository and MockFileSystem. Folders and files are made from the root,
 * written bytes show up only when the output stream closes, and appends follow earlier data. It
 * also covers lookup with find, deletion (the root refuses it with an IOException), and temp names
 * numbered across data and folders, with the extension taken from the domain's /mime/extension
 * entry.
 */
package com.alvator.v2.repository.mock

import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.arch._
import com.alvator.arch.security.Authentication

class MockRepositoryTest {
  TestServer.system

  @Test def treeIsBuiltWrittenOnCloseReadListedAndDeleted(): Unit = {
    val repo = new MockRepository
    val fs = new MockFileSystem(repo, "fs")
    repo.addFileSystem(fs)
    val a = fs.getRoot.createFolder("a")
    val f = a.createData("f.txt")
    val os = f.getOutputStream
    os.write("hello".getBytes)
    // The stream is still open, so the file's length is still 0.
    assertEquals(0, f.getLength)
    os.close()
    assertEquals("hello", new String(fs.getRoot.find("a/f.txt").get.getInputStream.contents))
    assertEquals("/fs/a/f.txt", f.getPathString)
    a.createFolder("b")
    assertEquals(List("b", "f.txt"), a.getChildren.map(_.getName).sorted)
    f.delete()
    assertEquals(None, fs.getRoot.find("a/f.txt"))
    try { fs.getRoot.delete(); fail() } catch { case _: java.io.IOException => }
  }

  @Test def appendedBytesFollowTheFilesData(): Unit = {
    val f = new MockFileSystem(new MockRepository, "fs").getRoot.createData("f.txt")
    // The first write replaces the data and the second appends to it, giving "second;third;".
    for ((text, append) <- List("second;" -> false, "third;" -> true)) {
      val os = f.getOutputStream(append); os.write(text.getBytes); os.close()
    }
    assertEquals("second;third;", new String(f.getInputStream.contents))
  }

  @Test def tempDataIsNamedWithTheMimeExtension(): Unit = {
    new DomainKeeper(TestServer.domain).setText(Path("/mime/extension/xml"), "text/xml")
    val fs = new MockFileSystem(new MockRepository, "fs")
    Authentication.withCredentials(TestServer.admin) {
      // Data and folders share one counter: the data is Temp1.xml, so the folder after it is
      // Temp2.
      assertEquals("Temp1.xml", fs.getRoot.createTempData(MimeTypes.XML).getName)
      assertEquals("Temp2", fs.getRoot.createTempFolder().getName)
      assertTrue(fs.getRoot.getChild("Temp1.xml").isDefined)
    }
  }
}
