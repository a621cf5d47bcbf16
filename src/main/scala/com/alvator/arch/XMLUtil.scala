package com.alvator.arch

import scala.xml.{Elem, Node}

object XMLUtil {
  /** The text of the attribute ("@name") or child s; fails when there is none. */
  def textOrFail(n: Node, s: String): String = {
    val found = n \ s
    if (found.isEmpty) throw new IllegalArgumentException(s"No $s in <${n.label}>")
    found.text
  }

  def childOrFail(n: Node, label: String): Node =
    (n \ label).headOption.getOrElse(throw new IllegalArgumentException(s"No $label in <${n.label}>"))

  def childElements(n: Node): Seq[Elem] = n.child.collect { case e: Elem => e }
}
