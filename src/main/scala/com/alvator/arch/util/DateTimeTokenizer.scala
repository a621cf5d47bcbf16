package com.alvator.arch.util

/** Splits a java.text.SimpleDateFormat pattern into its fields and the text between them. */
object DateTimeTokenizer {
  sealed trait TokenType
  object TokenType {
    case object Year extends TokenType
    case object Month extends TokenType
    case object Day extends TokenType
    case object DayOfWeek extends TokenType
    /** Any other field, such as hours ("HH") or minutes ("mm"). */
    case object Field extends TokenType
    /** Separators and quoted text, kept as written. */
    case object Literal extends TokenType
  }
  import TokenType._

  case class Token(tokenType: TokenType, text: String)

  private val Parts = """'(?:[^']|'')*'?|([A-Za-z])\1*|[^'A-Za-z]+""".r

  def tokenize(format: String): List[Token] = Parts.findAllIn(format).map { text =>
    val tokenType = text.head match {
      case 'y' | 'Y' => Year
      case 'M' | 'L' => Month
      case 'd' => Day
      case 'E' => DayOfWeek
      case c if c.isLetter => Field
      case _ => Literal
    }
    Token(tokenType, text)
  }.toList
}
