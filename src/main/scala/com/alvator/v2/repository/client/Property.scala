package com.alvator
package v2.repository.client

import arch._
import scala.xml._
import XMLUtil._

object Property {
  def apply(xml: Node): Property = {
    require(xml.label == "p")
    val name = textOrFail(xml, "@name")
    val propertyType = textOrFail(xml, "@type")
    val value = xml.text
    Property(name, value, propertyType)
  }
}

case class Property(name: String, value: String, propertyType: String) {
  def xml(): Node =
    <p name={name} type={propertyType}>{value}</p>
}
