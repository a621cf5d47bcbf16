package com.alvator.v2.job

import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.arch._
import com.alvator.arch.security.Authentication

class TargetTest {
  TestServer.system
  val dk = new DomainKeeper(TestServer.domain)

  @Test def targetsAreStoredLoadedListedAndDeleted(): Unit = {
    val on = <target enabled="true">
        <property name="elx.target.host">${{h}}:${{port}}</property><property name="mode">fixed</property>
        <rml><mime-type name=" application/pdf ">PDF</mime-type></rml></target>
    Target.setXML(dk, "on", on)
    Target.setXML(dk, "off", <target enabled="TRUE"/>)
    Authentication.withCredentials(TestServer.admin) {
      val t = Target.load("on").right.get
      assertEquals(List("h", "port"), t.parameters.names)
      assertEquals(List(TargetMimeType("PDF", MimeType("application/pdf"))), t.getSupportedMimeTypes("rml"))
      assertEquals(Left("Target is currently disabled: off"), Target.load("off"))
      assertEquals(Left("Unknown target: none"), Target.load("none"))
    }
    assertEquals(List("off", "on"), Target.getAllTargetNames(dk))
    assertEquals(List("on"), Target.getAvailableTargetNames(dk))
    assertEquals(Map("host" -> "x:", "mode" -> "fixed"), Target.getProperties(on, Map("h" -> "x")))
    Target.deleteXML(dk, "on")
    assertEquals(Left("Unknown target: on"), Target.load(dk, "on"))
  }
}
