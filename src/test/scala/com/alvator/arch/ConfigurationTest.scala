/*
 * Checks Configuration's stored formats and its conversion of date patterns, with the server
 * started whenever a test instance is built.
 */
package com.alvator.arch

import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer

class ConfigurationTest {
  TestServer.system

  @Test def formatsDefaultAndStoredKeysAreLookedUp(): Unit = {
    val c = new Configuration(TestServer.domain)
    assertEquals(Configuration.DEFAULT_DATE_FORMAT, c.getDateFormat)
    val lookup = Configuration.lookup(TestServer.admin)
    assertFalse(lookup.isDefinedAt("config:format/time"))
    // The value is stored with spaces and read back trimmed, both directly and through lookup
    // under a "config:" key.
    c.putString(Path("format/time"), " HH.mm ")
    assertEquals("HH.mm", c.getTimeFormat)
    assertEquals("HH.mm", lookup("config:format/time"))
    assertFalse(lookup.isDefinedAt("format/time"))
    c.remove(Path("format/time"))
    assertEquals(Configuration.DEFAULT_TIME_FORMAT, c.getTimeFormat)
  }

  @Test def javaPatternsBecomeJQueryFormats(): Unit = {
    val c = new Configuration(TestServer.domain)
    // yyyy becomes yy and MM becomes mm, while dd stays as it is.
    assertEquals("yy-mm-dd", c.getJQueryFormat("yyyy-MM-dd"))
    assertEquals("DD, d MM y 'at' HH:mm", c.getJQueryFormat("EEEE, d MMMM yy 'at' HH:mm"))
    // E becomes D, MMM becomes M, and a single M becomes m.
    assertEquals("D dd M m", c.getJQueryFormat("E dd MMM M"))
  }
}
