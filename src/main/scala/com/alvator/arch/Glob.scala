package com.alvator.arch

import java.util.regex.Pattern

/** A path pattern: "*" matches within one path part, "**" across parts, "?" one character. */
case class Glob(pattern: String) {
  val regex: Pattern = Pattern.compile("""\*\*|\*|\?|[^*?]+""".r.findAllIn(pattern).map {
    case "**" => ".*"
    case "*" => "[^/]*"
    case "?" => "[^/]"
    case literal => Pattern.quote(literal)
  }.mkString)
}

object GlobMatcher {
  def matches(path: String, glob: Glob): Boolean = glob.regex.matcher(path).matches
}
