/*
 * archive writes one entry list in every ArchiveType, through that type's compressor and archive
 * stream. unArchive must turn each archive into the same vector, with the Elx prefixes taken out
 * of the names and turned into hidden flags or link entries. Other tests feed a stream that is not
 * gzip to the tar reader, and unpack zips to disk with ZipHelper.unzip.
 */
package com.alvator.archive

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, IOException}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}

import akka.util.ByteString
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.junit.Assert._
import org.junit.Test

import com.alvator.api.ArchiveAPI._
import com.alvator.arch._
import com.alvator.arch.util.ZipHelper

class ArchiveExtractorTest {
  /**
   * A link-prefixed name holds its target as its content, and the hidden prefixes may sit before a
   * file name or a link name.
   */
  val entries = List("d/" -> "", "d/a.txt" -> "A", "d/" + ElxHiddenPrefix + "h.txt" -> "H",
    ElxLinkPrefix + "l" -> "d/a.txt", "d/" + ElxHiddenLinkPrefix + "hl" -> "/x")

  def archive(t: ArchiveType): Array[Byte] = {
    val bos = new ByteArrayOutputStream
    val out = t.archiveOutputStream(t.compressor(bos))
    for ((name, text) <- entries) {
      val e = t.newArchiveEntry(name)
      // Tar entries must declare their size before any bytes are written, or the tar stream
      // rejects the write; zip entries need no size.
      e match { case te: TarArchiveEntry => te.setSize(text.length); case _ => }
      out.putArchiveEntry(e); out.write(text.getBytes); out.closeArchiveEntry()
    }
    out.close()
    bos.toByteArray
  }

  @Test def zipTgzAndBzip2GiveFoldersFilesHiddenFilesAndLinks(): Unit = {
    val expected = Vector(ArchiveFolder(Path("d"), false), ArchiveFile(Path("d/a.txt"), false, ByteString("A")),
      ArchiveFile(Path("d/h.txt"), true, ByteString("H")), ArchiveLink(Path("l"), false, "d/a.txt"),
      ArchiveLink(Path("d/hl"), true, "/x"))
    for (t <- ArchiveType.all)
      assertEquals(t.name, Right(expected), ArchiveExtractor.unArchive(t, new ByteArrayInputStream(archive(t))))
  }

  @Test def aCorruptStreamIsAnsweredWithAnError(): Unit = {
    val r = ArchiveExtractor.unArchive(TgzType, new ByteArrayInputStream("not gzip".getBytes))
    assertTrue(r.left.get.msg.startsWith("Unable to unarchive stream using tar"))
  }

  def zip(names: String*): ByteArrayInputStream = {
    val bos = new ByteArrayOutputStream
    val zos = new ZipOutputStream(bos)
    // Each file holds its own name as text, which the assertions read back from disk.
    for (n <- names) { zos.putNextEntry(new ZipEntry(n)); if (!n.endsWith("/")) zos.write(n.getBytes); zos.closeEntry() }
    zos.close()
    new ByteArrayInputStream(bos.toByteArray)
  }

  @Test def unzipWritesTheTreeAndRefusesAnEntryOutsideTheFolder(): Unit = {
    val dir = new File(Files.createTempDirectory("unzip").toFile, "out")
    ZipHelper.unzip(zip("a/", "a/b.txt", "c/", "c/d.txt", "e.txt"), dir)
    for (n <- List("a/b.txt", "c/d.txt", "e.txt")) assertEquals(n, new File(dir, n).text)
    // An entry that climbs out of the target folder must fail with IOException and leave nothing
    // in the parent folder.
    try { ZipHelper.unzip(zip("../evil.txt"), dir); fail() } catch { case _: IOException => }
    assertFalse(new File(dir.getParentFile, "evil.txt").exists)
  }
}
