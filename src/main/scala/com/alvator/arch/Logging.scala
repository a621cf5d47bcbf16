package com.alvator.arch

import java.util.UUID

import org.slf4j.LoggerFactory

/** A logger by name, over slf4j. */
class NamedLogger(name: String) extends Serializable {
  @transient private lazy val logger = LoggerFactory.getLogger(name)
  def debug(msg: Any): Unit = if (logger.isDebugEnabled) logger.debug(String.valueOf(msg))
  def info(msg: String): Unit = logger.info(msg)
  def warn(msg: String): Unit = logger.warn(msg)
  def error(msg: String): Unit = logger.error(msg)
  def error(msg: String, t: Throwable): Unit = logger.error(msg, t)
  def error(msg: () => String): Unit = if (logger.isErrorEnabled) logger.error(msg())
  def error(msg: () => String, t: Throwable): Unit = if (logger.isErrorEnabled) logger.error(msg(), t)
  def error(msg: LogMessage, t: Throwable): Unit = logger.error(msg.msg, t)
}

/** A `log` named after the class. */
trait LoggingMixin {
  @transient lazy val log: NamedLogger = new NamedLogger(getClass.getName)
}

trait LoggingHelper2 extends LoggingMixin

trait LoggingHelper extends LoggingMixin {
  def debug(msg: String): Unit = log.debug(msg)
  def info(msg: String): Unit = log.info(msg)
  def warn(msg: String): Unit = log.warn(msg)
  def error(msg: String): Unit = log.error(msg)
  def error(msg: String, t: Throwable): Unit = log.error(msg, t)
  /** Logs msg and answers t. */
  def logAndReturn[T](t: T, msg: LogMessage): T = { msg.log(log); t }
}

object LoggingHelper {
  /** An id to quote in a reply and find again in the log. */
  def uniqueId: String = UUID.randomUUID.toString.take(8)

  /** The callers of the current method, depth frames deep. */
  def callTree(depth: Int): String =
    Thread.currentThread.getStackTrace.slice(3, 3 + depth).mkString("\n  at ")
}
