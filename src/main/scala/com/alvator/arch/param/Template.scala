package com.alvator.arch.param

import java.util.regex.Matcher

/** A text with ${name} parameters in it. */
case class Template(text: String) {
  import Template.Param

  /** The names of the parameters, each once, in order of first use. */
  def extractParameters(): List[String] = Param.findAllMatchIn(text).map(_.group(1)).toList.distinct

  /** The text with each parameter replaced by its value; one without a value becomes empty. */
  def substitute(parameters: Map[String, String]): String =
    Param.replaceAllIn(text, m => Matcher.quoteReplacement(parameters.getOrElse(m.group(1), "")))
}

object Template {
  private val Param = """\$\{([^}]+)\}""".r
}
