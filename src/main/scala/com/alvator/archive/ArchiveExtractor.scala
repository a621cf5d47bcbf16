/*
 * Decompresses an archive stream into a temporary file, then reads that copy entry by entry into
 * folder, link and file values held in memory. unArchive drives the flow: it writes the
 * decompressed bytes in an inner ARM.run, then calls entries on the same temp file, which calls
 * extractName for each entry. The temp file is registered with the outer scope, so it is still
 * there while entries reads it.
 */
package com.alvator.archive

import java.io._

import com.alvator.api.ArchiveAPI._
import com.alvator.arch.LogMessage.Error
import com.alvator.arch._

import org.apache.commons.compress.archivers.ArchiveEntry

import akka.util.ByteStringBuilder

object ArchiveExtractor extends LoggingHelper2 {

  /**
   * Any Exception from decompression or entry reading is logged with the store format and returned
   * as Left, never rethrown.
   */
  def unArchive(archType: ArchiveType, input: InputStream): Either[LogMessage, Vector[ArchiveContent]] = try {
    ARM.run { implicit outerArm =>
      /*
         The whole input stream is first decompressed into a temporary file;
         the archive entries are then read from that uncompressed copy.
       */
      val uncompressedFile = tempFile(outerArm, "archival-uncompressed-extract", archType.storeFormat)
      ARM.run { implicit arm =>
        val outStream = arm.manage(uncompressedFile.file.output.buffered)
        val in = arm.manage(archType.decompressor(input))
        in.copyTo(outStream)
      }

      Right(entries(archType, uncompressedFile))
    }
  } catch {
    case e: Exception =>
      val msg = Error(s"Unable to unarchive stream using ${archType.storeFormat}: ${e.getMessage}")
      log.error(msg, e)
      Left(msg)
  }

  def entries(archType: ArchiveType, file: TempFile): Vector[ArchiveContent] = {
    ARM.run { implicit arm =>
      val archiveInput = arm.manage(archType.archiveStream(file.file.input.buffered))

      // Entries are read until getNextEntry returns null; each entry's bytes must be copied before
      // the next call advances the stream.
      Stream.continually(archiveInput.getNextEntry).takeWhile(_ != null).map(
        entry => extractName(entry) match {
          case (name, hidden, islink) =>
            if (entry.isDirectory)
              ArchiveFolder(name, hidden)
            else {
              val bsb = new ByteStringBuilder
              archiveInput.copyTo(bsb.asOutputStream)

              if (islink)
                // Link entries carry their target as the entry body, decoded as UTF-8.
                ArchiveLink(name, hidden, bsb.result().utf8String)
              else
                ArchiveFile(name, hidden, bsb.result().compact)
            }
        }
      ).toVector
    }
  }

  trait TempFile {
    def file: File
    def close(): Unit
  }

  def extractName(entry: ArchiveEntry) : (Path, Boolean, Boolean) = {
    def stripNamePrefix(path: Path, prefix: String) : Path = {
      path.parent / path.name.stripPrefix(prefix)
    }

    val path = Path(entry.getName)

    // The first matching prefix decides the flags, returned as (hidden, link); for example "a/b"
    // with no prefix gives (a/b, false, false).
    if (path.name.startsWith(ElxHiddenPrefix))
      (stripNamePrefix(path, ElxHiddenPrefix), true, false)
    else if (path.name.startsWith(ElxHiddenLinkPrefix))
      (stripNamePrefix(path, ElxHiddenLinkPrefix), true, true)
    else if (path.name.startsWith(ElxLinkPrefix))
      (stripNamePrefix(path, ElxLinkPrefix), false, true)
    else
      (path, false, false)
  }

  def tempFile(arm: ARM, prefix: String, suffix: String): TempFile = arm.manage(new MyTempFile(File.createTempFile(prefix, suffix)))

  // Deletes the underlying file when closed.
  private class MyTempFile(val file: File) extends TempFile {
    /**
     * Deletion only happens if the file exists.
     */
    def close(): Unit = if (file.exists()) file.delete()
  }
}
