/*
 * Escapes text for HTML output, strips line breaks from redirect targets, picks a doctype header
 * once, and matches ETags against If-None-Match values; the trait forwards to the object.
 */
package com.alvator.http.server

trait HtmlHelper {
  @inline def safeOutput(s: String): String = HtmlHelper.safeOutput(s)
  @inline def safeRedirect(s: String): String = HtmlHelper.safeRedirect(s)
  @inline def nocache(response: Response): Response = HttpHelper.nocache(response)
}

object HtmlHelper {
  val noHeader = ""

  val strictHeader = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">"

  val transitionalHeader = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"

  val quirksHeader = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"

  val gwtHeader = "<!DOCTYPE HTML>"

  // Picks the doctype from the elx.doctype system property, defaulting to quirks mode.
  def chooseHeader(): String =
    // An unset property gives null, which matches no literal and falls through to quirks.
    System.getProperty("elx.doctype") match {
      case "none" ⇒ noHeader
      case "strict" ⇒ strictHeader
      case "transitional" ⇒ transitionalHeader
      case "quirks" ⇒ quirksHeader
      case "gwt" ⇒ gwtHeader
      case _ ⇒ quirksHeader
    }

  /**
   * Evaluated once when the object loads, so later property changes are ignored.
   */
  val header = chooseHeader()

  def safeOutput(s: String) =
    // & goes first, or the entities added by later steps would be escaped again, turning < into
    // &amp;lt;.
    s.replace("&", "&amp;").
      replace("<", "&lt;").
      replace(">", "&gt;").
      replace("\"", "&quot;")

  def safeRedirect(s: String) =
    // Removing CR and LF keeps the value on one header line.
    s.replace("\r", "").replace("\n", "")

  def testIfNoneMatch(test: String, etag: String) =
    // Looks for the etag in double quotes, so test "\"a1\", \"b2\"" with etag b2 gives Some("b2").
    if (test.indexOf("\""+etag+"\"") >=0) Some(etag) else None
}
