/*
 * Holds one shared Joda formatter for RFC 1123 HTTP dates, with English day and month names
 * whatever the default locale, always in UTC.
 */
package com.alvator.http.server

import java.util.Locale

import org.joda.time.DateTimeZone
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

object HttpDateFormat {
  // Thread-safe
  val RFC1123: DateTimeFormatter = DateTimeFormat.forPattern(
    "EEE, dd MMM yyyy HH:mm:ss 'GMT'").withLocale(Locale.US).withZone(DateTimeZone.UTC)
}
