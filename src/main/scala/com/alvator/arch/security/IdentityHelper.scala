/*
 * Defines an empty class that holds a public Domain and mixes in LoggingHelper, plus an empty
 * companion object.
 */
package com.alvator.arch.security

import com.alvator.arch._

class IdentityHelper(val domain: Domain) extends LoggingHelper
{
}
object IdentityHelper {
}
