package com.alvator.v2.fugue

import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer
import com.alvator.arch._
import com.alvator.http.server._
import com.alvator.v2.repository.mock.{MockFileSystem, MockRepository}

class FormLoaderTest {
  val xml =
    <form id="f1" title="T" nextFieldId="14" enabled="false">
      <metadata version="1"/>
      <disabledMessage>closed</disabledMessage>
      <validator ds="v"/><storer ds="s" store="st"/><head>h</head>
      <item id="1" type="stext" label="L" mandatory="true"><stext maxLength="20" width="5"/><tooltip>tip</tooltip></item>
      <item id="2" type="num" label="N" mandatory="false"><num maxLength="3" width="2"/></item>
      <item id="3" type="ptext" label="P"><ptext rows="4" columns="40"/></item>
      <item id="4" type="cb" label="C"><cb orientation="h"><choice name="a" label="A" selected="true"/></cb></item>
      <item id="5" type="rb" label="R"><rb orientation="v"><choice name="" label="B"/></rb></item>
      <item id="6" type="dd" label="DD"><dd><choice name="c" label="C"/></dd></item>
      <item id="7" type="date" label="Dt"><date dateFormat="yyyy-MM-dd"/></item>
      <item id="8" type="time" label="Tm"><time timeFormat="HH:mm" width="3"/></item>
      <item id="9" type="sbreak" label="S"><sbreak/></item>
      <item id="10" type="upload" label="U"><upload/></item>
      <item id="11" type="bogus" label="X"><bogus/></item>
      <item id="12" type="group" showCriteria="1=a">
        <item id="13" type="group" showCriteria=""><item id="14" type="upload" label="U2"><upload/></item></item>
      </item>
    </form>

  @Test def aFormWithEveryItemTypeParsesAndRoundTrips(): Unit = {
    val form = FormLoader(xml).right.get
    assertEquals((false, "closed", "", Some(Validator("v")), Some(Storer("s", "st")), Some(Head("h"))),
      (form.enabled, form.disabledMessage, form.submitOkRedirect, form.validator, form.storer, form.head))
    assertEquals(List(
      SingleLineText("1", "L", "20", "5", true, Some("tip")), NumericText("2", "N", "3", "2", false, None),
      ParagraphText("3", "P", "4", "40", false, None), CheckBoxes("4", "C", "h", List(Choice("a", "A", true)), false, None),
      RadioButtons("5", "R", "v", List(Choice("", "B", false)), false, None), DropDown("6", "DD", List(Choice("c", "C", false)), false, None),
      Date("7", "Dt", "", "yyyy-MM-dd", false, None), Time("8", "Tm", "3", "HH:mm", false, None),
      SectionBreak("9", "S", None), Upload("10", "U", false, None),
      Group("12", "1=a", List(Group("13", "", List(Upload("14", "U2", false, None)))))), form.items)
    assertEquals(Right(form), FormLoader(form.xml("/p")))
  }

  @Test def anUnknownVersionIsRefused(): Unit =
    assertEquals(Left("Invalid form version: 2"), FormLoader(<form><metadata version="2"/></form>))

  @Test def enableAndDisableRewriteAStoredFormOnlyOnChange(): Unit = {
    TestServer.system
    val fo = new MockFileSystem(new MockRepository, "fs").getRoot.createData("f.form")
    def write(s: String) = { val os = fo.getOutputStream; os.write(s.getBytes("UTF-8")); os.close() }
    def read = new String(fo.getInputStream.contents, "UTF-8")
    write(xml.toString)
    assertEquals(OkResponse, FormUtil.disableForm(fo))
    assertEquals(xml.toString, read)
    assertEquals(OkResponse, FormUtil.enableForm(fo))
    assertTrue(FormLoader(scala.xml.XML.loadString(read)).right.get.enabled)
    write("<form/>")
    assertEquals(400, FormUtil.enableForm(fo).code)
  }
}
