/*
 * Outcomes to be logged rather than thrown. `log` writes None nowhere, Info at info level, and
 * every other case (Error or ErrorCode) at error level by its msg.
 */
package com.alvator.arch

/** The outcome of an action that is logged rather than thrown. */
sealed trait LogMessage {
  def msg: String
  def log(logger: NamedLogger): Unit = this match {
    case LogMessage.None => ()
    case LogMessage.Info(m) => logger.info(m)
    case m => logger.error(m.msg)
  }
  def log(helper: LoggingMixin): Unit = log(helper.log)
}

object LogMessage {
  case object None extends LogMessage { val msg = "" }
  case class Info(msg: String) extends LogMessage
  case class Error(msg: String) extends LogMessage
  case class ErrorCode(code: Int, detail: Option[String] = scala.None) extends LogMessage {
    /**
     * For ErrorCode(4, Some("short")) this gives "Error 4: short", and for ErrorCode(4) just
     * "Error 4".
     */
    def msg: String = s"Error $code" + detail.map(": " + _).getOrElse("")
  }
}
