/*
 * Writes mime data straight into the store through a DomainKeeper and checks that a ZKMimeInfo
 * over it reads types, extensions and icons. This includes falling back to the default type's icon
 * once that icon exists.
 */
package com.alvator.arch

import akka.util.CompactByteString
import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.arch.security.Authentication

class ZKMimeInfoTest {
  TestServer.system
  val dk = new DomainKeeper(TestServer.domain)

  @Test def typesExtensionsAndIconsComeFromTheStore(): Unit = {
    def icon(t: String, b: Byte) = dk.create(MimeInfo.mimePath / t / "[icon]", Some(CompactByteString(Array(b))), true)
    icon("image/png", 1)
    dk.create(MimeInfo.mimePath / "image/gif", None, true)
    dk.setText(MimeInfo.extensionPath / "png", "image/png")
    val mi = new ZKMimeInfo(dk)
    // The types are expected sorted, gif before png, even though png was written first.
    assertEquals(List(MimeType("image/gif"), MimeType("image/png")), mi.getMimeTypes("image"))
    assertEquals(MimeType("image/png"), mi.getMimeType(".PNG"))
    assertEquals(MimeInfo.DefaultMimeType, mi.getMimeType("zzz"))
    assertEquals("png", mi.getExtension("image/png"))
    assertArrayEquals(Array[Byte](1), mi.getIconData(MimeType("image/png")))
    // image/gif has no icon yet, and the default type has none either, so an empty array comes
    // back.
    assertArrayEquals(Array[Byte](), mi.getIconData(MimeType("image/gif")))
    icon(MimeInfo.DefaultMimeType.value, 9)
    // Once the default type has an icon, a type with no icon of its own gets the default icon.
    assertArrayEquals(Array[Byte](9), mi.getIconData(MimeType("image/gif")))
    // The static lookup is run with admin credentials and is given "png" with no leading dot.
    assertEquals(MimeType("image/png"), Authentication.withCredentials(TestServer.admin)(MimeInfo.mimeType("png")))
  }
}
