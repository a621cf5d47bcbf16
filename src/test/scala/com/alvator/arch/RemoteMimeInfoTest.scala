/*
 * Checks which MimeInfo is chosen once a remote connection is registered. A stub remote server is
 * started once, filled with three types, two extensions and one icon, and registered as the
 * RemoteConnectionInfo. Every lookup then goes through MimeInfo.getInstance.
 */
package com.alvator.arch

import org.junit.Test
import org.junit.Assert._

import com.alvator.stubs.RemoteServer

object RemoteMimeInfoTest {
  lazy val server: RemoteServer = {
    val s = RemoteServer.start()
    s.mimeTypes ++= Seq("image/png", "image/gif", "text/plain")
    s.extensions ++= Seq("png" -> "image/png", "txt" -> "text/plain")
    s.icons("image/png") = Array[Byte](1, 2, 3)
    Elixir.register(classOf[RemoteConnectionInfo], s.connInfo)
    s
  }
}

class RemoteMimeInfoTest {
  RemoteMimeInfoTest.server

  @Test def typesAndExtensionsFromTheServer(): Unit = {
    val mimeInfo = MimeInfo.getInstance
    assertTrue(mimeInfo.isInstanceOf[RemoteMimeInfo])
    assertEquals(List("image/png", "image/gif"), mimeInfo.getMimeTypes("image").map(_.value))
    // The lookup is given ".PNG" with a dot and in upper case, yet matches the "png" extension
    // entry.
    assertEquals(MimeType("image/png"), MimeInfo.mimeType(".PNG"))
    assertEquals(MimeInfo.DefaultMimeType, mimeInfo.getMimeType("xyz"))
    assertEquals("txt", mimeInfo.getExtension("text/plain"))
    // image/gif has no extension entry, so the expected answer is an empty string, not an
    // exception.
    assertEquals("", mimeInfo.getExtension("image/gif"))
  }

  @Test def iconOrEmptyFallback(): Unit = {
    val mimeInfo = MimeInfo.getInstance
    assertArrayEquals(Array[Byte](1, 2, 3), mimeInfo.getIconData(MimeType("image/png")))
    // text/plain has no icon, so an empty array is expected.
    assertArrayEquals(Array.emptyByteArray, mimeInfo.getIconData(MimeType("text/plain")))
  }
}
