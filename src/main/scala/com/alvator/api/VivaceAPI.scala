package com.alvator.api

import akka.actor.ActorRef
import akka.util.CompactByteString

import com.alvator.arch.Path
import com.alvator.ask.Replyable

/**
 * The messages of Vivace, the node store of a domain (found with VivaceSettings.getVivaceClient),
 * and of its job queue manager (VivaceSettings.getVivaceQueueManager). Paths are absolute within
 * the domain. A message answered with a reply extends Replyable of that reply; the reply also goes
 * to a sender that tells rather than asks.
 */
object VivaceAPI {
  /** A node: its data (empty when it holds none) and the time it was last written. */
  case class NodeData(path: Path, data: CompactByteString)(val modified: Long = 0L)
  /** The version counts the writes of the node's data. */
  case class NodeStat(version: Long, modified: Long)

  /** Answered with GetDataResponse; optData and stat are None when there is no such node. */
  case class GetData(path: Path) extends Replyable[GetDataResponse]
  case class GetDataResponse(path: Path, optData: Option[NodeData], stat: Option[NodeStat])

  /** Answered with the children of the node (none when it is absent). */
  case class GetChildren(path: Path) extends Replyable[NodeChildren]
  case class NodeChildren(path: Path, children: Vector[NodeData])

  /** Answered with the names of the children of the node. */
  case class GetChildPaths(path: Path) extends Replyable[NodeChildPaths]
  case class NodeChildPaths(path: Path, children: Set[String])

  /** Answered with the node itself and every node below it. */
  case class GetDescendents(path: Path) extends Replyable[NodeChildren]

  case class Exists(path: Path) extends Replyable[NodeExists]
  case class NodeExists(path: Path, exists: Boolean)

  /**
   * Creates the node, and its missing parents, when it is absent; an existing node gets the data
   * unless overwrite is false. A persistent node outlives a restart of the store, an ephemeral one
   * lasts as long as the client's session.
   */
  case class CreateIfNotExists(path: Path, data: Option[CompactByteString], persistent: Boolean = true,
                               ephemeral: Boolean = false, overwrite: Boolean = true)

  /** Writes the data, creating the node when absent; with Some(version), only if the node is at it. */
  case class SetData(path: Path, data: CompactByteString, version: Option[Long])

  /** Creates the child of path named prefix + the next number of path + suffix; answered with it. */
  case class CreateSequentialOk(path: Path, prefix: String, suffix: String, data: Option[CompactByteString])
    extends Replyable[NodeData]

  /** Removes the node and everything below it. */
  case class Delete(path: Path)

  /** The watcher is sent NodeData of the path now and after each change (empty data: no node). */
  case class WatchContents(path: Path, watcher: ActorRef)

  // The job queues. QueueMapPath / queueId holds the store path of that queue; an id that is not
  // mapped is taken as the path itself.
  val QueueMapPath = Path("/job/queue-map")
  val DefaultQueue = "job"

  /** One attempt (id) at a job; the engine that takes it asks watcher for the details. */
  case class Job(id: Int, watcher: ActorRef)
  /** Answered to the sender with JobQueued, or QueueNotFound when the queue does not exist. */
  case class AddToJobQueue(queueId: String, job: Job)
  case class JobQueued(id: Int)
  case class QueueNotFound(id: Int, path: Path)
  /** Sent to the job's watcher by the engine when the attempt id has ended. */
  case class JobFinished(id: Int)
}
