// Stand-in for Vivace, the product's node store server (not in this repository): an in-memory node
// tree per domain, with data, versions, modified times, children, sequential names, descendants
// and content watches. The store of each domain is the child actor named after the domain.
package com.alvator.stubs

import scala.collection.JavaConverters._
import scala.collection.mutable

import akka.actor.{Actor, ActorRef, Props}
import akka.util.CompactByteString

import com.alvator.api.VivaceAPI._
import com.alvator.arch.Path

class Vivace extends Actor {
  for (domain <- context.system.settings.config.getStringList("elixir.server.domains").asScala)
    context.actorOf(Props[VivaceDomain], domain)

  def receive: Receive = Actor.emptyBehavior
}

class VivaceDomain extends Actor {
  case class Node(data: CompactByteString, version: Long, modified: Long)

  private val nodes = mutable.Map[Path, Node](Path(Nil) -> Node(CompactByteString.empty, 0, now))
  private val sequences = mutable.Map[Path, Int]().withDefaultValue(0)
  private val watches = mutable.Map[Path, Set[ActorRef]]().withDefaultValue(Set())

  private def now = System.currentTimeMillis

  private def nodeData(path: Path, node: Node) = NodeData(path, node.data)(node.modified)

  private def children(path: Path): Vector[NodeData] =
    nodes.toVector.filter(_._1.parts.dropRight(1) == path.parts).sortBy(_._1.name).map { case (p, n) => nodeData(p, n) }

  private def below(path: Path, p: Path) = p.parts.startsWith(path.parts)

  private def notify(path: Path): Unit =
    for (w <- watches(path)) w ! nodes.get(path).map(nodeData(path, _)).getOrElse(NodeData(path, CompactByteString.empty)(0))

  private def write(path: Path, data: CompactByteString): Unit = {
    for (i <- 1 until path.parts.length; p = Path(path.parts.take(i)) if !nodes.contains(p))
      nodes(p) = Node(CompactByteString.empty, 0, now)
    nodes(path) = Node(data, nodes.get(path).map(_.version + 1).getOrElse(0L), now)
    notify(path)
  }

  def receive: Receive = {
    case GetData(path) =>
      val node = nodes.get(path)
      sender() ! GetDataResponse(path, node.map(nodeData(path, _)), node.map(n => NodeStat(n.version, n.modified)))
    case GetChildren(path) => sender() ! NodeChildren(path, children(path))
    case GetChildPaths(path) => sender() ! NodeChildPaths(path, children(path).map(_.path.name).toSet)
    case GetDescendents(path) =>
      sender() ! NodeChildren(path, nodes.toVector.filter(e => below(path, e._1)).sortBy(_._1.toString).map { case (p, n) => nodeData(p, n) })
    case Exists(path) => sender() ! NodeExists(path, nodes.contains(path))
    case CreateIfNotExists(path, data, _, _, overwrite) =>
      if (!nodes.contains(path)) write(path, data.getOrElse(CompactByteString.empty))
      else if (overwrite) data.foreach(write(path, _))
    case SetData(path, data, version) =>
      if (version.forall(v => nodes.get(path).exists(_.version == v))) write(path, data)
    case CreateSequentialOk(path, prefix, suffix, data) =>
      sequences(path) += 1
      val child = path / f"$prefix${sequences(path)}%010d$suffix"
      write(child, data.getOrElse(CompactByteString.empty))
      sender() ! nodeData(child, nodes(child))
    case Delete(path) =>
      val gone = nodes.keys.filter(below(path, _)).toList
      nodes --= gone
      gone.foreach(notify)
    case WatchContents(path, watcher) =>
      watches(path) += watcher
      watcher ! nodes.get(path).map(nodeData(path, _)).getOrElse(NodeData(path, CompactByteString.empty)(0))
  }
}
