/*
 * Fills a stub remote server with two users and one group and reads their names through
 * RemoteUserGroupUtil. Once the server is stopped, the same connection info is expected to give an
 * empty list, not an exception.
 */
package com.alvator.arch

import org.junit.Test
import org.junit.Assert._

import com.alvator.api.UserGroupAPI.{Group, User}
import com.alvator.stubs.RemoteServer

class RemoteUserGroupUtilTest {
  @Test def userAndGroupNamesFromTheServer(): Unit = {
    val server = RemoteServer.start()
    server.users("ann") = User("ann", admin = false, enabled = true, changePassword = false, Set("staff"), "ann@example.org")
    server.users("bob") = User("bob", admin = true, enabled = true, changePassword = false, Set(), "")
    server.groups("staff") = Group("staff", Set("ann"))
    val connInfo = server.connInfo
    assertEquals(List("ann", "bob"), RemoteUserGroupUtil.getUserNames(connInfo))
    assertEquals(List("staff"), RemoteUserGroupUtil.getGroupNames(connInfo))
    server.stop()
    // This runs after stop(), so the unreachable server must give Nil.
    assertEquals(Nil, RemoteUserGroupUtil.getUserNames(connInfo))
  }
}
