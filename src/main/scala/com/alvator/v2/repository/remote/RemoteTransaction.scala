/*
 * Runs the given block immediately, adding no transaction handling.
 */
package com.alvator.v2.repository.remote

// --------------------------------------------------------------------------

object RemoteTransaction {
  def run[T](fn: => T):T = fn
}
