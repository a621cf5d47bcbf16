package com.alvator.v2.fugue

import com.alvator.arch._

case class Validator(ds: String) extends XmlSupplier {
  def xml(): scala.xml.Node =
    <validator ds={ds}/>
}
object Validator {
  def apply(xml: scala.xml.Node) = {
    require(xml.label == "validator")
    val ds = xml ^ "@ds"
    new Validator(ds)
  }
}
