/*
 * Holds job constraints where any field may be unset, merges two such sets field by field, and
 * turns one into a complete BasicJobConstraints by filling unset fields from defaults looked up
 * for the domain.
 */
package com.alvator.v2.job

case class OptConstraints(queueId: Option[String] = None, waitForStart: Option[Int] = None,
                          waitForEnd: Option[Int] = None, retry: Option[Int] = None) {

  /**
   * The receiver wins field by field, so retry Some(2) merged with retry Some(5) gives Some(2),
   * and a None field takes oc's value.
   */
  def orElse(oc: OptConstraints): OptConstraints =
    OptConstraints(queueId orElse oc.queueId, waitForStart orElse oc.waitForStart,
      waitForEnd orElse oc.waitForEnd, retry orElse oc.retry)

  def orElseDefaults(domain: com.alvator.arch.Domain): JobConstraints = {
    // only looked up if one of the values is missing
    lazy val loaded = queueId match {
      // A set queue id picks the defaults from defaultForQueue for that id; otherwise they come
      // from defaults(domain).
      case Some(qId) => JobConstraints.defaultForQueue(domain, qId)
      case None => JobConstraints.defaults(domain)
    }
    BasicJobConstraints(queueId.getOrElse(loaded.queueId),
      waitForStart.getOrElse(loaded.waitForStart), waitForEnd.getOrElse(loaded.waitForEnd),
      retry.getOrElse(loaded.retry))
  }
}
