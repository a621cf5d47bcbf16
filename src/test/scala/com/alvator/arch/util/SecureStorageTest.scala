package com.alvator.arch.util

import java.io.IOException
import javax.crypto.Cipher

import scala.util.Try
import scala.xml.Elem

import org.junit.Assert._
import org.junit.Test

import com.alvator.arch.enrichInputStream
import com.alvator.v2.repository.FileObject
import com.alvator.v2.repository.remote.DaCapoRepositoryTest._

case class Note(text: String)

class SecureStorageTest {
  @Test def encryptUsesTheDefaultKeyAndDecryptRestores(): Unit = as {
    val file = repo.createData("/User/ann/secret.txt")
    write(file, "plain text".getBytes)
    SecureStorage.encrypt(file)
    val cipher = Cipher.getInstance("AES")
    cipher.init(Cipher.DECRYPT_MODE, SecureStorage.testKey())
    assertEquals("plain text", new String(SecureStorage.ungzip(SecureStorage.decrypt(cipher)(file.getInputStream)).contents))
    SecureStorage.decrypt(file)
    assertEquals("plain text", read(file))
  }

  @Test def typedObjectIsSavedAndLoadedAsXml(): Unit = as {
    val storage = new SecureStorage[Note]
    storage.registerStorageType(
      new storage.Loader {
        def name = "note"
        def canLoad(xml: Elem, from: FileObject) = xml.label == "note"
        def load(xml: Elem, from: FileObject) = Note(xml.text)
      },
      new storage.Saver {
        def name = "note"
        def canSave(n: Note) = true
        def save(n: Note) = <note>{n.text}</note>
      })
    val file = repo.createData("/User/ann/note.xml")
    storage.save(Note("a < b"), file)
    assertEquals(Note("a < b"), storage.load(file))
    assertEquals("No loader available", Try(new SecureStorage[Note].load(file)).failed.get.asInstanceOf[IOException].getMessage)
  }
}
