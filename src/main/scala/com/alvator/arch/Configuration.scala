/*
 * Stores and reads text settings for one domain under the /config root of its DomainKeeper. The
 * date, time and timestamp getters fall back to the companion's defaults. A partial function
 * resolves "config:" names to stored values, and Java date patterns can be rewritten for the
 * jQuery datepicker.
 */
package com.alvator.arch

import com.alvator.arch.util.DateTimeTokenizer.{ tokenize, Token, TokenType },
    TokenType.{ Day => DayTok, _ }

class Configuration(domain: Domain) extends AnyRef {
  import Configuration._
  import com.alvator.arch.util.DateTimeTokenizer.Token

  val dk: DomainKeeper = TokenHelper.forDomain(domain).dk

  def getDateFormat(): String = getString(Path("format/date")).getOrElse(DEFAULT_DATE_FORMAT)

  def getTimeFormat(): String = getString(Path("format/time")).getOrElse(DEFAULT_TIME_FORMAT)

  def getTimestampFormat(): String =
    getString(Path("format/timestamp")).getOrElse(DEFAULT_TIMESTAMP_FORMAT)

  /**
   * Values are trimmed only when read, while putString stores them as given.
   */
  def getString(path: Path): Option[String] = dk.getText(Root / path).map(_.trim)

  def putString(path: Path, value: String): Unit = dk.setText(Root / path, value)

  def remove(path: Path): Unit = dk.delete(Root / path)

  def lookup(): PartialFunction[String, String] = {
    // Strips the 7-character "config:" prefix, so "config:format/date" reads Path("format/date");
    // names without the prefix or a stored key leave the function undefined.
    case n if n.startsWith("config:") && dk.exists(Root / n.substring(7)) => 
      getString(Path(n.substring(7))).getOrElse("")
  }

  // Converts a Java date/time pattern into the jQuery datepicker notation.
  def getJQueryFormat(format: String): String = {
    {
      // Token by token, "dd/MM/yyyy" becomes "dd/mm/yy"; separators and unmapped tokens pass
      // through as their text.
      for (tok <- tokenize(format)) yield tok match {
        case Token(Year, "yyyy") => "yy"
        case Token(Year, "yy") => "y"
        case Token(Month, "M") => "m"
        case Token(Month, "MM") => "mm"
        case Token(Month, "MMM") => "M"
        case Token(Month, "MMMM") => "MM"
        case Token(DayTok, "d") => "d"
        case Token(DayTok, "dd") => "dd"
        case Token(DayOfWeek, "E" | "EE" | "EEE") => "D"
        case Token(DayOfWeek, "EEEE") => "DD"
        case Token(_, text) => text
      }
    }.mkString
  }
}

object Configuration {
  val DEFAULT_DATE_FORMAT = "yyyy-MM-dd"
  val DEFAULT_TIME_FORMAT = "HH:mm:ss"
  val SHORT_TIME_FORMAT = "HH:mm"
  val DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss"
  val Root = Path("/config")
  def lookup(creds: Credentials) = new Configuration(creds.token.domain).lookup()
}
