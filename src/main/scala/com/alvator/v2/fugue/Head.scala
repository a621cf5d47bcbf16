package com.alvator.v2.fugue

case class Head(text: String) extends XmlSupplier {
  def xml(): scala.xml.Node =
    <head>{text}</head>
}
object Head {
  def apply(xml: scala.xml.Node) = {
    require(xml.label == "head")
    new Head(xml.text)
  }
}
