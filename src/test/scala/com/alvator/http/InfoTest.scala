/*
 * Stores a web address in the test domain, then checks, signed in as admin, how Info splits it
 * into host, port and protocol, reports user and domain, and percent-encodes it.
 */
package com.alvator.http

import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.arch._
import com.alvator.arch.security.Authentication

class InfoTest {
  @Test def theWebAddressComesFromTheStore(): Unit = {
    TestServer.system
    new DomainKeeper(TestServer.domain).setText(Path("/url/web"), "https://web.test:8443/elx")
    Authentication.withCredentials(TestServer.admin) {
      assertEquals(("web.test", 8443, "https", "admin", TestServer.domain), (Info.host, Info.port, Info.protocol, Info.username, Info.domain))
      assertEquals("https%3A%2F%2Fweb.test%3A8443%2Felx", Info.escwebroot)
    }
  }
}
