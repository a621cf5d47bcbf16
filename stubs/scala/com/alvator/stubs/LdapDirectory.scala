// Stand-in for the LDAP directory server that LDAPUserGroupDomain asks (outside this repository):
// the in-memory directory server of unboundid-ldapsdk, listening on 127.0.0.1 at a free port,
// loaded with the sample users and groups of ldap-sample.ldif; the bind user is given by the caller.
package com.alvator.stubs

import java.net.InetAddress

import com.unboundid.ldap.listener.{InMemoryDirectoryServer, InMemoryDirectoryServerConfig, InMemoryListenerConfig}
import com.unboundid.ldif.LDIFReader

object LdapDirectory {
  val BaseDn = "dc=sample,dc=example"

  def start(bindDn: String, bindPassword: String): InMemoryDirectoryServer = {
    val config = new InMemoryDirectoryServerConfig(BaseDn)
    config.addAdditionalBindCredentials(bindDn, bindPassword)
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress, 0, null))
    val server = new InMemoryDirectoryServer(config)
    server.importFromLDIF(true, new LDIFReader(getClass.getResourceAsStream("/ldap-sample.ldif")))
    server.startListening()
    server
  }
}
