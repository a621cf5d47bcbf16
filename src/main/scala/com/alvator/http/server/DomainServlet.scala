/*
 * Base servlet that answers unauthenticated requests with 403 and gives subclasses helpers over a
 * DaCapoRepository: looking up a path as a FileObject, wrapping a file as a response typed by its
 * extension, and writing XML into a file. Lookups and saves return Either, so handlers get a ready
 * failure Response on the Left.
 */
package com.alvator.http.server

import scala.xml._

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.alvator.arch._, security._
import com.alvator.v2.repository.{FileObject, Repository}
import com.alvator.v2.repository.remote.DaCapoRepository

abstract class DomainServlet extends WebServlet with AuthenticationInfo {

	self: LoggingMixin =>

	override def service(request: HttpServletRequest, response: HttpServletResponse): Unit = 
		if (Authentication.isAuthenticated) 
			super.service(request, response)
		else {
			log.warn("Unauthenticated access to: " + request.getPathInfo)
			response.sendError(HttpServletResponse.SC_FORBIDDEN)
		}

	/**
	 * Builds a new repository on every call; each helper below asks for one once.
	 */
	def getRepository(): Repository = new DaCapoRepository

	def toFo(path: String): Either[Response, FileObject] = 
		getRepository.getFile(path) match {
			case Some(fo) => Right(fo)
			case _ => Left(NotFoundResponse)
		}

	def sendResource(fo: FileObject) = 
		FileObjectResponse(MimeInfo.mimeType(fo.getExtension), fo)

	def toFo(path: Path): Either[Response, FileObject] = 
		getRepository.getFile(path.toString) match {
			case Some(fo) => Right(fo)
			case _ => Left(NotFoundResponse)
		}
		
	def saveXML(path: String)(xml: Node): Either[Response, FileObject] = 
		try {
			val r = getRepository
			// Reuses the file at path if the repository has one, otherwise creates a data entry
			// there.
			val fo = r.getFile(path).getOrElse(r.createData(path))
			ARM.run { arm =>
				arm.manage(fo.getOutputStream.utf8).write(xml.toString)
			}
			Right(fo)
		} catch { case ex: Exception => 
			log.error("Can't save xml: " + ex, ex)
			Left(ErrorResponse(400, Some("Can't save xml")))
		}

	/**
	 * Ignores t and returns OkResponse.
	 */
	def okResponse[T](t: T) = OkResponse
}
