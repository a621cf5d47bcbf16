/*
 * Describes gzip-compressed tar archives, with gzip streams wrapping the raw bytes and tar streams
 * reading or writing entries inside them. A reader wraps its input with decompressor before
 * archiveStream, and a writer wraps its output with compressor before archiveOutputStream.
 */
package com.alvator.archive

import java.io.{InputStream, OutputStream}
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import com.alvator.arch.MimeTypes

object TgzType extends ArchiveType {
  val name        = "tgz"
  val storeFormat = "tar"
  val mimeType    = MimeTypes.TGZ
  /**
   * Derived from name, giving ".tgz".
   */
  val ext         = "." + name

  def compressor(os: OutputStream): OutputStream =
    ArchiveType.compressorFactory.createCompressorOutputStream("gz", os)

  def decompressor(in: InputStream): InputStream =
    ArchiveType.compressorFactory.createCompressorInputStream("gz", in)

  def archiveStream(in: InputStream): ArchiveInputStream =
    ArchiveType.archiveFactory.createArchiveInputStream("tar", in)

  def archiveOutputStream(os: OutputStream): TarArchiveOutputStream = {
    val tos = new TarArchiveOutputStream(os)
    // GNU long-name mode lets entry paths longer than 100 characters be written instead of failing
    // on them.
    tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU)
    tos
  }

  def newArchiveEntry(path: String): ArchiveEntry =
    new TarArchiveEntry(path)
}
