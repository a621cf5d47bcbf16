/*
 * Toggles the enabled flag in a form's XML file and reports the outcome as an HTTP response.
 * setEnabled reads the file, parses it with FormLoader and rewrites it as UTF-8 only when the flag
 * differs. A parse failure returns 400 with FormLoader's message.
 */
package com.alvator.v2.fugue

import com.alvator.arch._
import com.alvator.http.server._
import com.alvator.v2.repository.FileObject

object FormUtil extends LoggingHelper {
  def disableForm(fo: FileObject): Response = setEnabled(fo, false)
  
  def enableForm(fo: FileObject): Response = setEnabled(fo, true)
  
  // XML loader that does not resolve external entities or DTDs
  private def secureXmlLoader = {
    val factory = javax.xml.parsers.SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    scala.xml.XML.withSAXParser(factory.newSAXParser())
  }

  def setEnabled(fo: FileObject, state: Boolean): Response = {
    try {
      // Reading happens in its own ARM.run, which ends before the output stream to the same file
      // is opened below.
      val xml = ARM.run(arm => secureXmlLoader.load(arm.manage(fo.getInputStream)))
      FormLoader(xml) match {
        case Right(form) =>
          // If the form already has the requested state, nothing is written and the result is
          // still OkResponse.
          if (form.enabled != state) {
            val updatedForm = form.copy(enabled = state)
            ARM.run(_.manage(fo.getOutputStream.utf8).write(
              updatedForm.xml(fo.getPathString).toString))
            info(s"Form ${fo.getPath} enabled: $state")
          }
          OkResponse
        case Left(msg) => 
          warn(s"Can't load form ${fo.getPath} to change enabled state: $msg")
          TextResponse(msg, 400)
      }
    }
    catch { 
      // Any exception, including one raised while writing, yields the same generic 400 text. Only
      // the log gets the exception.
      case e: Exception => 
        val msg = s"Error loading form ${fo.getPath}"
        error(s"$msg: $e", e)
        TextResponse(msg, 400) 
    }
  }
}
