/*
 * Unit tests of the LDAP helpers with no directory. The focus functions narrow a search item's DN
 * name and values to one attribute type. Id escapes special characters when printed, and Id.parse
 * reverses this.
 */
package com.alvator.arch.usergroup.ldap

import org.junit.Assert._
import org.junit.Test

import com.alvator.arch.usergroup.ldap.LDAP._

class LDAPTest {
  val group = SearchResponseItem("cn=developers,ou=groups,dc=sample,dc=example",
    List("uid=alice,ou=users,dc=sample,dc=example", "cn=Atlas,ou=groups,dc=sample,dc=example"))
  /**
   * Same values, but the name starts with ou and has no cn part.
   */
  val noGroup = SearchResponseItem("ou=groups,dc=sample,dc=example", group.values)

  @Test def focusTakesTheLeftTypeOfTheNameAndTheRightTypeOfTheValues(): Unit = {
    // The name is narrowed to its leading cn value and the values to their uid ones. With "mail",
    // no value matches and Nil is kept, while the item itself survives.
    assertEquals(Some(SearchResponseItem("developers", List("alice"))), focus("cn", "uid")(group))
    assertEquals(Some(SearchResponseItem("developers", Nil)), focus("cn", "mail")(group))
    // noGroup's name has no leading cn, so the whole item is dropped.
    assertEquals(None, focus("cn", "uid")(noGroup))
  }

  @Test def focusLeftKeepsTheValues(): Unit = {
    assertEquals(Some(SearchResponseItem("developers", group.values)), focusLeft("cn")(group))
    assertEquals(None, focusLeft("cn")(noGroup))
  }

  @Test def focusRightKeepsTheNameAndDropsItemsWithoutMatchingValues(): Unit = {
    // focusRight keeps the full name and turns the cn member into "Atlas"; the uid member is
    // dropped.
    assertEquals(Some(SearchResponseItem(group.name, List("Atlas"))), focusRight("cn")(group))
    assertEquals(None, focusRight("mail")(group))
    // A Focus with neither side set passes the item through unchanged.
    assertEquals(Some(group), focusFn(Focus(None, None))(group))
  }

  @Test def idEscapesAndUnescapesSpecialCharacters(): Unit = {
    val value = "smith, j=a+b;<c>#\"d\"\\e"
    val id = Id(List(IdPart("uid", value), IdPart("ou", "users")))
    // Each of , = + ; < > # " and \ in the value is backslash-escaped; the plain "users" value is
    // not.
    assertEquals("uid=smith\\, j\\=a\\+b\\;\\<c\\>\\#\\\"d\\\"\\\\e,ou=users", id.toString)
    // Parsing the printed form gives back the original value with its special characters.
    assertEquals(List(value), Id.parse(id.toString).part("uid"))
    assertEquals(List("users"), Id.parse(id.toString).part("ou"))
  }
}
