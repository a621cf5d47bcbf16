package com.alvator.arch

import scala.collection.mutable.ListBuffer
import scala.language.reflectiveCalls

/**
 * Automatic resource management: what a block hands to `manage` is closed when `ARM.run` ends,
 * last managed first, whether the block returns or throws.
 */
class ARM {
  private val resources = new ListBuffer[() => Unit]

  def manage[T <: { def close(): Unit }](resource: T): T = {
    resources.prepend(() => resource.close())
    resource
  }

  private def closeAll(failure: Option[Throwable]): Unit =
    resources.foldLeft(failure) { (first, close) =>
      try { close(); first } catch {
        case e: Throwable => first.foreach(_.addSuppressed(e)); first.orElse(Some(e))
      }
    }.filter(f => !failure.contains(f)).foreach(throw _)
}

object ARM {
  def run[T](block: ARM => T): T = {
    val arm = new ARM
    val result = try block(arm) catch {
      case e: Throwable => arm.closeAll(Some(e)); throw e
    }
    arm.closeAll(None)
    result
  }
}
