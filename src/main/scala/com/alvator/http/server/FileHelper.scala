package com.alvator.http.server

import com.alvator.arch.{LoggingMixin, MimeInfo, Path, enrichOutputStream}
import com.alvator.arch.ARM._
import com.alvator.v2.repository._
import scala.xml.Node

trait FileHelper { _: LoggingMixin ⇒
  /*
   * Get the repository in which to look up files.
   */
  def getRepository(): Repository
  /*
   * Helper to log 404 and return a FileObject given a path.
   */
  def toFo(path: String): Either[Response, FileObject] =
    getRepository.getFile(path) match {
      case Some(fo) ⇒ Right(fo)
      case _ ⇒
        log.debug(s"404 Can't find file: $path")
        Left(NotFoundResponse)
    }
  /*
   * Helper to create a FileObjectResponse given a FileObject, with the MIME type taken from its extension.
   */
  def sendResource(fo: FileObject): Response = 
      FileObjectResponse(MimeInfo.mimeType(fo.getExtension), fo)
  /*
   * Return a FileObject given a Path, or a 404 response if it is missing.
   */
  def toFo(path: Path): Either[Response, FileObject] =
     // Same lookup as the String overload, but a miss is not logged.
     getRepository.getFile(path.toString) match {
      case Some(fo) ⇒ Right(fo)
      case _ ⇒
        Left(NotFoundResponse)
    }
  /*
   * Save XML to the given path, creating the file if needed.
   */
  def saveXML(path: String)(xml: Node): Either[Response, FileObject] =
    try {
      val r = getRepository
      // createData runs only when getFile finds nothing, since getOrElse takes its argument by
      // name.
      val fo = r.getFile(path).getOrElse(r.createData(path))
      run { _.manage(fo.getOutputStream.utf8).write(xml.toString) }
      Right(fo)
    } catch {
      case e: Exception ⇒
        log.error(s"Can't save xml: $e", e)
        // Every exception, including repository and write failures, is reported as 400.
        Left(ErrorResponse(400, Some("Can't save xml")))
    }
}
