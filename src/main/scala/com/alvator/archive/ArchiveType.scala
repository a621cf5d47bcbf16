package com.alvator.archive

import java.io._

import com.alvator.arch.{LoggingHelper2, MimeType}

import org.apache.commons.compress.archivers._
import org.apache.commons.compress.compressors.{CompressorStreamFactory => CSF}

/**
 * The ArchiveType trait works with the Apache Commons Compress library to provide archiving and compression facilities.
 *
 * As with Apache Commons Compress, Archivers and Compressors are treated separately. Compressors can often be used
 * to wrap Archiver streams. However, Archivers may themselves handle the compression of archive entries internally.
 *
 * - mimeType:      the MIME type of the archiving/compression format.
 *
 * - ext:           the file extension of the archiving/compression format.
 *
 * - name:          the name of the archiving/compression format.
 *
 * - storeFormat:   the archive format name, used by Apache Commons Compress
 *                    to determine the various archive stream classes.
 *                    Not necessarily the actual format of the entire file, as it ignores compression.
 *
 * - compressor:    compress the given OutputStream.
 *
 * - decompressor:  decompress the given InputStream.
 *
 * - archiveStream: create an ArchiveInputStream from the given InputStream.
 *
 * - archiveOutputStream: create an ArchiveOutputStream from the given OutputStream.
 *
 * - newArchiveEntry:     create an ArchiveEntry for the given path.
 */
trait ArchiveType {
  def name: String
  def storeFormat: String
  def mimeType: MimeType
  def ext: String

  def compressor(os: OutputStream): OutputStream
  def archiveStream(in: InputStream): ArchiveInputStream
  def archiveOutputStream(os: OutputStream): ArchiveOutputStream
  def decompressor(input: InputStream): InputStream
  def newArchiveEntry(path: String): ArchiveEntry
}

object ArchiveType extends LoggingHelper2 {
  val all: List[ArchiveType] = List(
      ZipType
    , Bzip2Type
    , TgzType
    )

  def fromMimeType(mt: MimeType): Option[ArchiveType] = all.find(_.mimeType == mt)
  def fromName(n: String): Option[ArchiveType] = all.find(_.name == n)

  // Note: Instances of the ...StreamFactory classes are thread-safe.
  val compressorFactory = new CSF
  val archiveFactory = new ArchiveStreamFactory
}
