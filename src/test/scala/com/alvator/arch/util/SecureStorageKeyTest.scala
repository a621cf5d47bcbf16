/*
 * Checks that SecureStorage.key() is the MD5 digest of the key the registered remote server
 * supplies, behind a fixed prefix, and that it fails with IOException once the server supplies
 * none, rather than using the default key.
 */
package com.alvator.arch.util

import java.io.IOException
import java.security.MessageDigest

import org.junit.Test
import org.junit.Assert._

import com.alvator.arch.{Elixir, RemoteConnectionInfo}
import com.alvator.stubs.RemoteServer

class SecureStorageKeyTest {
  @Test def storageKeyFromTheServerAndAFailedRequestIsAnError(): Unit = {
    val server = RemoteServer.start()
    server.storageKey = Some("s3cret")
    Elixir.register(classOf[RemoteConnectionInfo], server.connInfo)
    val expected = MessageDigest.getInstance("MD5").digest("#1SS-s3cret".getBytes("UTF-8"))
    assertArrayEquals(expected, SecureStorage.key().getEncoded)
    server.storageKey = None
    try { SecureStorage.key(); fail("the default key stood in for the server's") } catch { case _: IOException => }
  }
}
