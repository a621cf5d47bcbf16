package com.alvator.arch

import scala.xml.Node

import akka.util.CompactByteString

import com.alvator.api.VivaceAPI._
import com.alvator.api.VivaceSettings.{DefaultTimeout, getVivaceClient, toXml, waitFor}
import com.alvator.ask._

/**
 * The blocking view of a domain's Vivace store: reads wait for the store's answer, writes are sent
 * without waiting (the store takes them in the order they are sent).
 */
class DomainKeeper(val domain: Domain) {
  private lazy val vivace = getVivaceClient(domain)

  private def node(path: Path): GetDataResponse = waitFor(vivace ? GetData(path))

  def getData(path: Path): Option[Array[Byte]] = node(path).optData.map(_.data.toArray)

  def getText(path: Path): Option[String] = node(path).optData.map(_.data.utf8String)

  /** None when the node is absent or empty. */
  def getXML(path: Path): Option[Node] = node(path).optData.filter(_.data.nonEmpty).map(toXml)

  /** The names of the children. */
  def getChildren(path: Path): List[String] = waitFor(vivace ? GetChildPaths(path)).children.toList.sorted

  def exists(path: Path): Boolean = waitFor(vivace ? Exists(path)).exists

  def stat(path: Path): Option[NodeStat] = node(path).stat

  def create(path: Path, data: Option[CompactByteString], persistent: Boolean): Unit =
    vivace ! CreateIfNotExists(path, data, persistent)

  def setText(path: Path, text: String): Unit = create(path, Some(CompactByteString(text)), true)

  def delete(path: Path): Unit = vivace ! Delete(path)
}

object DomainKeeper {
  def xml2bs(xml: Node): CompactByteString = CompactByteString(xml.toString)
}
