package com.alvator.v2.job

/**
 * Plain value holder; HardCodedJobConstraints below is one fixed instance of it.
 */
case class BasicJobConstraints
(queueId: String, waitForStart: Int, waitForEnd: Int, retry: Int)
  extends JobConstraints

/*
 * Fixed constraints: the job queue, 60 for both waits and 3 retries.
 */
object HardCodedJobConstraints
  extends BasicJobConstraints("/queue/job", 60, 60, 3)
