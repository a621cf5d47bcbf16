package com.alvator.api

object SchedulerAPI {

  /** How a job ended; `value` is the number reported in the X-elxjob.StatusCode header. */
  sealed abstract class TriggerStatus(val value: Int) extends Serializable

  object TriggerStatus {
    case object Succeeded             extends TriggerStatus(0)
    case object Failed                extends TriggerStatus(1)
    case object TimedOut              extends TriggerStatus(2)
    case object Cancelled             extends TriggerStatus(3)
    case object NotStarted            extends TriggerStatus(4)
    case object StartedButNotFinished extends TriggerStatus(5)
  }
}
