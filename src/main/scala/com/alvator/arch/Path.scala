package com.alvator.arch

/** A slash separated path in the store or the repository; the first part names the domain. */
case class Path(parts: List[String]) {
  def /(child: String): Path = Path(parts ++ Path(child).parts)
  def /(child: Path): Path = Path(parts ++ child.parts)
  def parent: Path = Path(parts.dropRight(1))
  def name: String = parts.lastOption.getOrElse("")
  def isEmpty: Boolean = parts.isEmpty
  def domainName: String = parts.headOption.getOrElse("")
  /** The path below the first n parts. */
  def descend(n: Int): Path = Path(parts.drop(n))
  override def toString: String = parts.mkString("/", "/", "")
}

object Path {
  def apply(path: String): Path = Path(path.split('/').filter(_.nonEmpty).toList)
}
