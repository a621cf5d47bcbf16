/*
 * Packs a zip in memory and unpacks it into a repository folder with ZipHelper.unzipToRepository,
 * then checks the folder tree and the contents of a nested file.
 */
package com.alvator.arch.util

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.util.zip.{ZipEntry, ZipOutputStream}

import org.junit.Assert._
import org.junit.Test

import com.alvator.v2.repository.remote.DaCapoRepositoryTest._

class ZipHelperTest {
  @Test def unzipToRepositoryBuildsFoldersFromTheZip(): Unit = as {
    val bos = new ByteArrayOutputStream
    val zos = new ZipOutputStream(bos)
    // Folder entries end in a slash and carry no bytes, and each one comes before the files inside
    // it.
    for ((name, text) <- List("a/" -> "", "a/x.txt" -> "x", "a/b/" -> "", "a/b/y.txt" -> "y", "z.txt" -> "z")) {
      zos.putNextEntry(new ZipEntry(name)); zos.write(text.getBytes); zos.closeEntry()
    }
    zos.close()
    ZipHelper.unzipToRepository(new ByteArrayInputStream(bos.toByteArray), "/User/ann/unzipped")
    // Children are expected sorted by name: "a" before "z.txt", and "b" before "x.txt" although
    // x.txt was packed first.
    assertEquals(List("a", "z.txt"), repo.getFile("/User/ann/unzipped").get.getChildren.map(_.getName))
    assertEquals(List("b", "x.txt"), repo.getFile("/User/ann/unzipped/a").get.getChildren.map(_.getName))
    assertEquals("y", read(repo.getFile("/User/ann/unzipped/a/b/y.txt").get))
  }
}
