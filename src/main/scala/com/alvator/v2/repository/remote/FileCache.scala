/*
 * Caches a value parsed by fn from a file's bytes, one entry per user and path, and revalidates it
 * against the dacapo actor by ETag. getObject serves fresh entries directly and otherwise blocks
 * on a request for contents only if changed.
 */
package com.alvator.v2.repository.remote

import java.util.concurrent.TimeUnit

import akka.actor.{ActorRef, ActorSystem}
import akka.util.ByteString
import com.alvator.api.DaCapoAPI._
import com.alvator.api.DaCapoSettings._
import com.alvator.api.VivaceSettings.{DefaultTimeout, waitFor}
import com.alvator.arch.security.Authentication.{credentials, username}
import com.alvator.arch.{Domain, Elixir, Path, System}
import com.alvator.ask._
import com.alvator.v2.repository.FileObject

import scala.collection.JavaConverters._

class FileCache[T](domain: Domain, fn: ByteString => Option[T]) {

  case class UserPath(user: String, path: Path)
  case class Result(etag: ETag, ts: Long, t: T)

  val system: ActorSystem = Elixir.get(classOf[ActorSystem])
  implicit val exeCxt = system.dispatcher
  val dacapo: ActorRef = getDaCapoClient(domain)
  val cache = new java.util.concurrent.ConcurrentHashMap[UserPath, Result]().asScala
  val throttle = system.settings.config.getDuration("elixir.dacapo.file-cache.throttle", TimeUnit.MILLISECONDS)

  def getObject(fo: FileObject): Option[T] = {
    val path = fo.getPath
    val userpath = UserPath(username, path)
    val now = System.currentTimeMillis
    val cachedResult = cache.get(userpath) match {
      case Some(r) =>
        // With throttle 500, an entry stored at ts 1000 is served without a request at now 1400
        // but revalidated at 1500.
        if (now - r.ts < throttle)
          return Some(r.t)
        else r
      // nothing cached yet: a dummy etag so the contents are requested
      case None => Result(ETag("XX"), 0, null.asInstanceOf[T])
    }
    try {
      val reply = waitFor(dacapo ? GetContentsIfChanged(credentials, path, cachedResult.etag))
      reply.bytes match {
        case Some(bs) =>
          fn(bs) match {
            case Some(t) =>
              val result = Result(ETag(reply.version.id), now, t)
              cache.put(userpath, result)
              Some(t)
            case None =>
              cache.remove(userpath)
              None
          }
        // Unchanged contents return the cached value, or None for the placeholder's null; ts is
        // not refreshed, so each later call revalidates.
        case None => Option(cachedResult.t)
      }
    } catch {
      // Any exception from the request or from fn drops the entry and yields None.
      case e: Exception =>
        cache.remove(userpath)
        None
    }
  }
}
