package com.alvator.arch.util

import java.io.{IOException, InputStream, OutputStream}

import com.alvator.arch.ARM._
import com.alvator.arch.{Crypt, Elixir, Licence, LoggingHelper, RemoteConnectionInfo, enrichInputStream, enrichOutputStream}
import com.alvator.http.client.Http
import com.alvator.v2.repository.FileObject
import javax.crypto.spec.SecretKeySpec
import javax.crypto.{Cipher, CipherInputStream, CipherOutputStream}

import scala.collection.mutable.ListBuffer
import scala.xml._

object SecureStorage {
  val KeyPrefix = "#1SS-"
  val DefaultStorageKey = "DefaultStorageKey"

  def encrypt(file: FileObject): Unit = {
    val contents = run { arm =>
      arm.manage(file.getInputStream.buffered).contents
    }
    val cipher = Cipher.getInstance("AES")
    cipher.init(Cipher.ENCRYPT_MODE, key)
    run { arm =>
      val os = arm.manage(gzip(encrypt(cipher)(file.getOutputStream.buffered)))
      os.write(contents)
    }
  }

  def decrypt(file: FileObject): Unit = {
    val cipher = Cipher.getInstance("AES")
    cipher.init(Cipher.DECRYPT_MODE, key)
    val contents = run { arm =>
      arm.manage(ungzip(decrypt(cipher)(file.getInputStream.buffered))).contents
    }
    run { arm =>
      val os = arm.manage(file.getOutputStream.buffered)
      os.write(contents)
    }
  }

  /**
    * The storage key comes from the remote server when connected (a failed request is an
    * IOException), otherwise from the licence, falling back to the default key.
    */
  def key(): SecretKeySpec = {
    import com.alvator.http.client._

    val optSsk = Option(Elixir.get(classOf[RemoteConnectionInfo])) match {
      case Some(connInfo) =>
        val url = connInfo.buildUrl(connInfo.urlQueryPath / "ssk")
        Some(Http(GET(url), asString).fold(msg => throw new IOException(msg.msg), Crypt.decrypt))

      case None =>
        Licence.property("SecureStorageKey")
    }
    val key = s"$KeyPrefix${optSsk.getOrElse(DefaultStorageKey)}"
    new SecretKeySpec(bytes(key), "AES")
  }

  def testKey(): SecretKeySpec = {
    val key = s"$KeyPrefix$DefaultStorageKey"
    new SecretKeySpec(bytes(key), "AES")
  }

  def gzip(os: OutputStream) = new java.util.zip.GZIPOutputStream(os)

  def ungzip(is: InputStream) = new java.util.zip.GZIPInputStream(is)

  def encrypt(cipher: Cipher)(os: OutputStream) = new CipherOutputStream(os, cipher)

  def decrypt(cipher: Cipher)(is: InputStream) = new CipherInputStream(is, cipher)

  /**
    * Convert a string password to the bytes used to generate a secret key.
    *
    * @param password password
    * @return bytes used to generate secret key
    */
  private def bytes(password: String): Array[Byte] = {
    val md5 = java.security.MessageDigest.getInstance("MD5")
    md5.digest(password getBytes "UTF-8")
  }
}

class SecureStorage[T] extends LoggingHelper {
  import SecureStorage._

  val DEBUG = false

  trait Loader {
    def name(): String
    def canLoad(xml: Elem, fromFile: FileObject): Boolean
    def load(xml: Elem, fromFile: FileObject): T
  }
  trait Saver {
    def name(): String
    def canSave(t: T): Boolean
    def save(t: T): Elem
  }

  private val _loaders = new ListBuffer[Loader]
  private val _savers = new ListBuffer[Saver]

  def load(file: FileObject): T = {
    val cipher = Cipher.getInstance("AES")
    cipher.init(Cipher.DECRYPT_MODE, key)
    load(file, cipher)
  }

  def load(file: FileObject, cipher: Cipher): T = {
    info(s"Loading ${file.getPath}")
    run { arm =>
      val is = arm.manage(ungzip(decrypt(cipher)(file.getInputStream.buffered)))
      val factory = javax.xml.parsers.SAXParserFactory.newInstance()
      // external entities and DTDs are not resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val xml = XML.withSAXParser(factory.newSAXParser()).load(is)
      _loaders.find(_.canLoad(xml, file)) match {
        case Some(loader) => doLoad(loader, xml, file)
        case None => throw new IOException("No loader available")
      }
    }
  }

  def save(t: T, file: FileObject) = {
    info(s"Saving ${file.getPath}")
    val cipher = Cipher.getInstance("AES")
    cipher.init(Cipher.ENCRYPT_MODE, key)
    run { arm =>
      val osw = arm.manage(gzip(encrypt(cipher)(file.getOutputStream.buffered)).utf8)

      _savers.find(_.canSave(t)) match {
        case Some(saver) =>
          val xml = doSave(saver, t, file)
          val pp = new PrettyPrinter(255, 2)
          osw.write(pp.format(xml))

        case None =>
          throw new IOException("No saver available")
      }
    }
  }

  /**
    * Load the file contents, as data of type <i>T</i>, using the loader.
    *
    * @param loader concrete instance of Loader
    * @param xml contents parsed as XML
    * @param file filesystem object
    */
  protected def doLoad(loader: Loader, xml: Elem, file: FileObject): T = loader.load(xml, file)

  /**
    * Transform the supplied data of type <i>T</i> to XML format using
    * the saver. When DEBUG is set, a pretty-printed copy is also written
    * to a ".debug" file beside the given file.
    *
    * @param saver concrete instance of Saver
    * @param t data to transform
    * @param file filesystem object
    * @return XML representation of t
    */
  protected def doSave(saver: Saver, t: T, file: FileObject): Elem = {
    val xml = saver.save(t)
    if (DEBUG) {
      val debugName = file.getName + ".debug"
      val parent = file.getParent
      val debugFile =
        parent.getChild(debugName) getOrElse parent.createData(debugName)
      val pp = new PrettyPrinter(255, 2)
      run { arm =>
        val osw =
          arm.manage(debugFile.getOutputStream.buffered.utf8)
        osw.write(pp.format(xml))
      }
    }
    xml
  }

  def registerStorageType(loader: Loader, saver: Saver): Unit = {
    _loaders += loader
    _savers += saver
  }
}
