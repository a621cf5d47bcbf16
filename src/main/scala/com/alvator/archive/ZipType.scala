/*
 * Defines the zip format as an ArchiveType singleton, with pass-through compression streams and
 * factories for zip readers, writers and entries.
 */
package com.alvator.archive

import java.io.InputStream
import java.io.OutputStream
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import com.alvator.arch.MimeTypes

object ZipType extends ArchiveType {
  val name        = "zip"
  val storeFormat = "zip"
  val mimeType    = MimeTypes.ZIP
  /**
   * Built from name, so it yields ".zip".
   */
  val ext         = "." + name

  /**
   * Zip compresses each entry itself, so no outer compression layer is added; both streams pass
   * through unchanged.
   */
  def compressor(os: OutputStream): OutputStream = os
  def decompressor(in: InputStream): InputStream = in

  def archiveStream(in: InputStream): ArchiveInputStream =
   // The reader is taken from the shared factory by the format key "zip", not by probing the
   // stream's contents.
   ArchiveType.archiveFactory.createArchiveInputStream("zip", in)

  def archiveOutputStream(os: OutputStream): ZipArchiveOutputStream =
    new ZipArchiveOutputStream(os)

  def newArchiveEntry(path: String): ZipArchiveEntry =
    new ZipArchiveEntry(path)
}
