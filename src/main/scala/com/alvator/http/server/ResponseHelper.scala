/*
 * Turns repository paths into file objects, and file objects into parsed XML. Failure comes back
 * as a ready Response in Left, so callers can return it directly. Each lookup builds a fresh
 * DaCapoRepository. A missing file gives NotFoundResponse, and any setup, read or parse error
 * gives a 400 ErrorResponse.
 */
package com.alvator.http.server

import com.alvator.arch.{ARM, LoggingHelper, Path}
import com.alvator.v2.repository.FileObject
import com.alvator.v2.repository.remote.{DaCapoRepository, RemoteRepository}
import javax.xml.parsers.SAXParserFactory

import scala.xml._

object ResponseHelper extends LoggingHelper {
  private def getRepository(): RemoteRepository = new DaCapoRepository

  def toFo(path: String): Either[Response, FileObject] = {
    getRepository().getFile(path) match {
      case Some(fo) => Right(fo)
      case None => Left(NotFoundResponse)
    }
  }

  def toFo(path: Path): Either[Response, FileObject] = {
    getRepository().getFile(path.toString) match {
      case Some(fo) => Right(fo)
      case None => Left(NotFoundResponse)
    }
  }

  def loadXML(fo: FileObject): Either[Response, (FileObject, Node)] = {
    try {
      // parser that does not resolve external entities or DTDs
      val factory = SAXParserFactory.newInstance()
      factory.setNamespaceAware(false)
      // With these features off, a document cannot pull in local files or remote URLs while it is
      // parsed.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val parser = factory.newSAXParser()
      ARM.run { arm =>
        Right(fo, XML.withSAXParser(parser).load(arm.manage(fo.getInputStream)))
      }
    } catch {
      // The exception and file path go only to the log. The client sees just the generic message.
      case e: Exception =>
        error(s"Can't load file ${fo.getPath}: $e", e)
        Left(ErrorResponse(400, Some("Can't load file")))
    }
  }
}
