package com.alvator
package v2.repository.client

import arch._
import scala.xml._

class EffectiveAces(val aces: List[AccessControlEntry], val path: Path, val definedAt: Path) {}

object AccessControlEntry {

  // Only the second and third columns can be edited
  def isCellEditable(rowIndex: Int, columnIndex: Int) = columnIndex match {
    case 1 | 2 => true
    case _ => false
  }

  def toAces(xml: Node): List[AccessControlEntry] = 
    XMLUtil.childElements(xml) map {
      case elem => AccessControlEntry(elem.label, XMLUtil.textOrFail(elem, "@id"))
    } toList

  def toEffectiveAces(xml: Node): EffectiveAces = {
    require (xml.label == "effective-acl")
    val path = Path (XMLUtil.textOrFail (xml, "@path") )
    val definedAt = Path (XMLUtil.textOrFail (xml, "@defined-at") )
    val aces = toAces (XMLUtil.childOrFail (xml, "acl" ) )
    new EffectiveAces(aces, path, definedAt)
  }
 
  def toXML(aces: List[AccessControlEntry]) = 
    <acl>
		{aces.map(_.xml)}
		</acl>
}

case class AccessControlEntry(access: String, id: String) extends Ordered[AccessControlEntry] {
  def xml =
    access match {
      case "r" => <r id={id}/>
      case "w" => <w id={id}/>
    }

  def compare(other: AccessControlEntry) = id.compareTo(other.id)
}
