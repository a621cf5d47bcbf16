/*
 * Extracts a zip stream either into a local directory or into a remote repository folder, reading
 * entries strictly in stream order. The local path checks each entry's canonical location against
 * the target directory, then writes the bytes through a managed output stream. The repository path
 * first calls the token helper for the authentication domain, creates the destination folder, and
 * rebuilds nested folders from slash-separated entry names.
 */
package com.alvator.arch.util

import com.alvator.arch.{ARM, LoggingHelper, TokenHelper}
import com.alvator.arch.enrichInputStream
import com.alvator.arch.security.Authentication
import com.alvator.v2.repository.FileObject
import com.alvator.v2.repository.remote.{DaCapoRepository, RemoteRepository}

import java.io.{File, FileOutputStream, InputStream}
import java.util.zip.{ZipEntry, ZipInputStream}

object ZipHelper extends LoggingHelper {

  def unzip(is: InputStream, dir: File): Unit = {
    if (dir.exists()) dir.delete()
    dir.mkdirs()
    val zipIs = new ZipInputStream(is)
    var entry: ZipEntry = zipIs.getNextEntry
    var currentDir = dir
    while (entry != null) {
      if (entry.isDirectory) {
        val next = new File(currentDir, entry.getName)
        // A failing check throws before anything is created, which aborts the whole extraction;
        // entries written before it stay on disk.
        checkInside(dir, next, entry.getName)
        if (!next.exists()) next.mkdirs()
      } else {
        checkInside(dir, new File(currentDir, entry.getName), entry.getName)
        unzip(zipIs, currentDir, entry.getName)
      }
      entry = zipIs.getNextEntry
    }
  }

  def unzipToRepository(is: InputStream, foPath: String): Unit = {
    TokenHelper.forDomain(Authentication.domain).dk()

    val r = new DaCapoRepository
    val dir = r.createFolder(foPath)
    val zipIs = new ZipInputStream(is)

    var entry: ZipEntry = zipIs.getNextEntry
    var currentDir: FileObject = dir
    while (entry != null) {
      if (entry.isDirectory) {
          // Directory names are looked up relative to the destination root, not the current
          // folder.
          dir.getChild(entry.getName) match {
            case Some(fo) =>
              if (fo.isFolder)
                currentDir = fo
              else
                throw new java.io.IOException("folder already exists as a file")
            case None =>
              currentDir = dir.createFolder(entry.getName)
          }
      } else {
        unzip(r,zipIs, dir, entry.getName)
      }
      entry = zipIs.getNextEntry
    }
  }
  private def checkInside(base: File, f: File, name: String): Unit = {
    val basePath = base.getCanonicalFile.toPath
    // Canonical paths resolve "..", so with base /t the entry "../t2/a" becomes /t2/a;
    // Path.startsWith compares whole name elements, so it is rejected.
    if (!f.getCanonicalFile.toPath.startsWith(basePath))
      throw new java.io.IOException("zip entry is outside the target folder: " + name)
  }

  private def unzip(zipIs: ZipInputStream, dir: File, s: String): Unit = {
    val f = new File(dir, s)
    val parent = f.getParentFile
    if (!parent.exists()) parent.mkdirs()
    ARM run { arm =>
      val os = arm manage (new FileOutputStream(f))
      // ZipInputStream signals end of data at the end of the current entry, so only that entry's
      // bytes are copied.
      zipIs copyTo os
    }
  }

  private def unzip(
      r: RemoteRepository,
      zipIs: ZipInputStream,
      dir: FileObject,
      s: String
  ): Unit = {
    debug("unzip (" + dir.getPath + ")/(" + s + ")")
    try {
      val f = {
        if (s.contains("/")) {
          val parts = s.split("/")
          var parent = dir
          // For "a/b/c.txt", this creates folder a, then b inside it, and c.txt is created in b.
          parts.dropRight(1).foreach(part => parent = parent.createFolder(part))
          parent.createData(parts.last)
        } else
          dir.createData(s)
      }
      ARM run { arm =>
        val os = arm manage (f.getOutputStream())
        zipIs copyTo os
      }
    } catch {
      case ex: Exception =>
        error("Error while unzipping (" + dir.getPath + ")/(" + s + ")", ex)
        // The error is logged and then rethrown, so the caller still receives the original
        // exception.
        throw ex
    }
  }
}
