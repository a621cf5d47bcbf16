/*
 * Holds LDAP connection settings with defaults, derives the server URL, and opens a JNDI
 * InitialLdapContext from them. The companion's context method copies the settings onto standard
 * JNDI environment keys, taking credentials from explicit arguments before the configured user and
 * password. The sample methods return a config and three search requests aimed at a sample
 * directory tree.
 */
package com.alvator.arch.usergroup.ldap

import java.util.Hashtable

import com.alvator.arch.Crypt
import javax.naming.ldap._

import scala.collection.JavaConverters._

case class LDAPConfig(version : Int = 1,
                  connectionFactory : String = "com.alvator.arch.usergroup.ldap.DefaultLDAPConnectionFactory",
                  cxtFactory : String = "com.sun.jndi.ldap.LdapCtxFactory",
                  host : String = "localhost",
                  port: Int = 389,
                  protocol: String = "default",
                  method: String = "simple",
                  user: Option[String] = None,
                  password: Option[String] = None,
                  passwordEncrypted: Option[String] = None) {

  def url : String = {
    (
      if (protocol == "ssl") "ldaps://"
      else "ldap://"
    ) + host + ":" + port.toString
  }
}

object LDAPConfig {

  def context(
               config : LDAPConfig,
               dn : Option[String] = None,
               passwd : Option[String] = None
             ): InitialLdapContext = {

    // only decrypted when no explicit password is passed in
    lazy val decryptedPass: Option[String] = config.passwordEncrypted.map(Crypt.decrypt)

    // The principal is dn, else config.user, else "*". The credentials are passwd, else the
    // decrypted passwordEncrypted, else an empty string.
    val envParameters = Map[String, AnyRef](
      "java.naming.factory.initial" -> config.cxtFactory,
      "java.naming.provider.url" -> config.url,
      "java.naming.security.protocol" -> config.protocol,
      "java.naming.security.authentication" -> config.method,
      "java.naming.security.principal" -> dn.getOrElse(config.user.getOrElse("*")),
      "java.naming.security.credentials" -> passwd.getOrElse(decryptedPass.getOrElse(""))
    )

    // Constructing the context connects to the server, so a NamingException can surface here. The
    // empty Control array sends no request controls.
    new InitialLdapContext(new Hashtable[String, AnyRef](envParameters.asJava), Array[Control]())
  }

  /**
   * Port 10389 overrides the default 389.
   */
  def sample() : LDAPConfig = {

    LDAPConfig(
      port = 10389,
      user = Some("uid=admin,ou=system"),
      passwordEncrypted =  Some("8Op8t9BC+Pvv698T5YS80V==")
    )
  }

  def sampleUsers() : LDAP.SearchRequest = {

    LDAP.SearchRequest(
      name="ou=users,dc=sample,dc=example",
      mode=LDAP.OneLevelSearchMode,
      filter=None,
      returnAttr="uid",
      focus=LDAP.Focus(left=Some("uid"), right = None)
    )
  }

  def sampleGroups() : LDAP.SearchRequest = {

    LDAP.SearchRequest(
      name="ou=groups,dc=sample,dc=example",
      mode=LDAP.OneLevelSearchMode,
      filter=None,
      returnAttr="roleOccupant",
      focus=LDAP.Focus(left=Some("cn"), right = Some("uid"))
    )
  }

  /**
   * Unlike the other samples, this one searches the whole subtree and applies a filter.
   */
  def sampleAdminGroups() : LDAP.SearchRequest = {

    LDAP.SearchRequest(
      name="ou=groups,dc=sample,dc=example",
      mode=LDAP.SubtreeSearchMode,
      filter=Some("cn=Atlas"),
      returnAttr="cn",
      focus=LDAP.Focus(left=Some("cn"), right = None)
    )
  }

}
