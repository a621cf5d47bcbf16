/*
 * Caches remote file objects and fetched bytes for the span of a dynamically scoped transaction.
 * The first call to run, runJ1 or runJ2 installs a FullRemoteTransaction in a DynamicVariable,
 * runs the block and closes it afterwards, while nested calls reuse the active one. The
 * companion's cache methods forward to whatever transaction is current. Outside any run that is
 * EmptyRemoteTransaction, which caches nothing. FullRemoteTransaction keeps small payloads in
 * memory and writes larger ones to temp files, which deleteCachedBytes and close remove.
 */
package com.alvator.v2.repository.client

import com.alvator.arch._

import java.io.{ByteArrayInputStream, File, InputStream}
import java.util.concurrent.Callable
import scala.collection.mutable.HashMap
import scala.util.DynamicVariable

object RemoteTransaction {
  /**
   * Size limit in bytes: a 99999-byte payload becomes a MemoryStore, while one of 100000 bytes or
   * more goes to a temp file.
   */
  val MemoryStoreLimit = 100000
  
  /**
   * Cached payload paired with the etag it was stored under; callers read it back through
   * inputStream.
   */
  sealed trait ByteStore {
    def etag: String
    def inputStream: InputStream
  }
  
  /**
   * The default value marks "no transaction active", which is what the run methods match on to
   * decide whether to open one.
   */
  private val currentTransaction = new DynamicVariable[RemoteTransaction](EmptyRemoteTransaction)

  // Runs fn within a transaction, creating one if none is active yet
  def run[T](fn: => T): T =
    currentTransaction.value match {
      case EmptyRemoteTransaction =>
        val rtx = new FullRemoteTransaction
        try {
          currentTransaction.withValue(rtx) { fn }
        } finally {
          // Runs in finally so temp files are removed even when fn throws.
          rtx.close()
        }
      // Nested call: the outer run owns this transaction and will close it.
      case rtx =>
        fn
    }
    
  /**
   * Callable variant of run for Java callers, with the same nesting rules.
   */
  def runJ1(r: Callable[Object]): Object =
    currentTransaction.value match {
      case EmptyRemoteTransaction =>
        val rtx = new FullRemoteTransaction
        try {
          currentTransaction.withValue(rtx) { r.call }
        } finally {
          rtx.close()
        }
      case rtx =>
        r.call
    }
  
  /**
   * Runnable variant of run, with the same nesting rules but no result.
   */
  def runJ2(r: Runnable) {
    currentTransaction.value match {
      case EmptyRemoteTransaction =>
        val rtx = new FullRemoteTransaction
        try {
          currentTransaction.withValue(rtx) { r.run }
        } finally {
          rtx.close()
        }
      case rtx =>
        r.run
    }
  }

  /**
   * Outside run this reaches EmptyRemoteTransaction and yields None; likewise puts and deletes are
   * dropped there.
   */
  def getCachedFO(path: String): Option[RemoteFileObject] =
    currentTransaction.value.getCachedFO(path)

  def putCachedFO(path: String, rfo: RemoteFileObject) {
    currentTransaction.value.putCachedFO(path, rfo)
  }

  def deleteCachedFO(path: String) {
    currentTransaction.value.deleteCachedFO(path)
  }

  def getCachedBytes(path: String): Option[ByteStore] =
    currentTransaction.value.getCachedBytes(path)

  def putCachedBytes(path: String, etag: String, data: Array[Byte]) {
    currentTransaction.value.putCachedBytes(path, etag, data)
  }

  def deleteCachedBytes(path: String) {
    currentTransaction.value.deleteCachedBytes(path)
  }

  class MemoryStore(val etag: String, val bytes: Array[Byte]) extends ByteStore {
    def inputStream: InputStream = new ByteArrayInputStream(bytes)
  }

  class FileStore(val etag: String, val file: File) extends ByteStore {
    def inputStream: InputStream = file.input.buffered
  }
}

trait RemoteTransaction {
  def getCachedFO(path: String): Option[RemoteFileObject]
  def putCachedFO(path: String, rfo: RemoteFileObject)
  def deleteCachedFO(path: String)

  def getCachedBytes(path: String): Option[RemoteTransaction.ByteStore]
  def putCachedBytes(path: String, etag: String, data: Array[Byte])
  def deleteCachedBytes(path: String)
  
  def close()
}

object EmptyRemoteTransaction extends RemoteTransaction {
  def getCachedFO(path: String): Option[RemoteFileObject] =
    None
  def putCachedFO(path: String, rfo: RemoteFileObject) { }
  def deleteCachedFO(path: String) { }
  def getCachedBytes(path: String): Option[RemoteTransaction.ByteStore] =
    None
  def putCachedBytes(path: String, etag: String, data: Array[Byte]) { }
  def deleteCachedBytes(path: String) { }
  def close() { }
}

class FullRemoteTransaction extends RemoteTransaction with LoggingHelper {
  import RemoteTransaction._

  /**
   * Path to payload store; FileStore entries own a temp file that must be deleted when replaced or
   * removed.
   */
  private val cachedFiles = new HashMap[String, ByteStore]()
  private val cachedFileObjects = new HashMap[String, RemoteFileObject]()
  /**
   * These counters only feed the debug summary written by close.
   */
  private var useCount = 0
  private var memCount = 0
  private var foCount = 0
  private var foUseCount = 0
  private var memBytes = 0L
  private var fileCount = 0
  private var fileBytes = 0L

  def getCachedBytes(path: String): Option[ByteStore] = {
    useCount += 1
    cachedFiles.get(path)
  }

  def putCachedBytes(path: String, etag: String, data: Array[Byte]) {
    // a file store replaced here would outlive close
    deleteCachedBytes(path)
    if (data.length < MemoryStoreLimit) {
      cachedFiles += (path -> new MemoryStore(etag, data))
      memCount += 1
      memBytes += data.length
    } else {
      val file = File.createTempFile("rtx", ".dat")
      
      // ARM manages the buffered output stream so it is closed after the write, even on failure.
      ARM.run { arm => arm.manage(file.output.buffered).write(data) }
      
      cachedFiles += (path -> new FileStore(etag, file))
      fileCount += 1
      fileBytes += data.length
    }
  }

  def deleteCachedBytes(path: String) {
    // Only a FileStore needs cleanup; a removed MemoryStore is simply dropped.
    cachedFiles remove path match {
      case Some(fs: FileStore) =>
        fs.file.delete
      case _ =>
        // Nothing to do
    }
  }

  def getCachedFO(path: String): Option[RemoteFileObject] = {
    foUseCount += 1
    cachedFileObjects.get(path)
  }

  def putCachedFO(path: String, rfo: RemoteFileObject) {
    foCount += 1
    cachedFileObjects.put(path, rfo)
  }

  def deleteCachedFO(path: String) {
    cachedFileObjects.remove(path)
  }

  def close() {
    debug(s"RemoteTransaction: useCount=$useCount memCount=$memCount memBytes=$memBytes" +
          s" fileCount=$fileCount fileBytes=$fileBytes foCount=$foCount foUseCount=$foUseCount")
    // Memory stores need no release; only the temp files behind remaining FileStore entries are
    // deleted.
    cachedFiles.values collect { case fs: FileStore => fs } foreach { fs => fs.file.delete }
  }
}
