package com.alvator.archive

import java.io._

import com.alvator.arch.{MimeType, MimeTypes}

import org.apache.commons.compress.archivers.tar.{TarArchiveEntry => TarEntry, TarArchiveOutputStream => TarOutputStream}
import org.apache.commons.compress.archivers.{ArchiveInputStream => AIS}

import org.apache.commons.compress.archivers.ArchiveStreamFactory.TAR
import org.apache.commons.compress.compressors.CompressorStreamFactory.BZIP2

/**
  * Archive type for Bzip2 archives.
  *  - as this format compresses only single files, a tar is used to archive a folder structure prior to bzipping.
  */
object Bzip2Type extends ArchiveType {
  override val name: String        = "bzip2"
  override val storeFormat: String = "tar"
  override val mimeType: MimeType  = MimeTypes.BZIP2
  override val ext: String         = "." + name

  def compressor(os: OutputStream): OutputStream  = ArchiveType.compressorFactory.createCompressorOutputStream(BZIP2, os)
  def decompressor(in: InputStream): InputStream  = ArchiveType.compressorFactory.createCompressorInputStream(BZIP2, in)
  def archiveStream(in: InputStream): AIS         = ArchiveType.archiveFactory.createArchiveInputStream(TAR, in)
  def archiveOutputStream(os: OutputStream): TarOutputStream = new TarOutputStream(os)

  def newArchiveEntry(path: String): TarEntry = new TarEntry(path)
}
