package com.alvator.v2.fugue

import com.alvator.arch._

case class Storer(ds: String, store: String) extends XmlSupplier {
  def xml(): scala.xml.Node =
    <storer ds={ds} store={store}/>
}
object Storer {
  def apply(xml: scala.xml.Node) = {
    require(xml.label == "storer")
    val ds = xml ^ "@ds"
    val store = xml ^ "@store"
    new Storer(ds, store)
  }
}
