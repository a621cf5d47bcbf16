package com.alvator.arch

/** The clock the code reads. */
object System {
  def currentTimeMillis(): Long = java.lang.System.currentTimeMillis()
}
