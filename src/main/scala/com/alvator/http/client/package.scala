/*
 * These are response handlers to pass to Http, as in Http(GET(u), asXml); asFile and header first
 * take their own argument and then serve as handlers. Each one goes through body, which settles
 * the status before it touches the entity.
 */
package com.alvator.http

import java.io.{File, FileOutputStream}

import scala.util.control.Exception.allCatch
import scala.xml.{Elem, XML}

import org.apache.http.HttpEntity
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.util.EntityUtils
import org.json4s.Formats
import org.json4s.native.JsonMethods

import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{Error, ErrorCode}

/**
 * Handlers that turn a response into a value: a status other than 2xx, or a body that can't be
 * read as asked, is a Left.
 */
package object client {
  private def body[T](r: Response)(fn: HttpEntity => T): Either[LogMessage, T] =
    // Only the hundreds digit counts: 304 gives 3 and 404 gives 4, both a Left without reading the
    // body, so callers that need those codes test r.code first.
    if (r.code / 100 != 2) Left(ErrorCode(r.code, Option(r.response.getStatusLine.getReasonPhrase)))
    else allCatch.either(fn(r.optEntity.getOrElse(new ByteArrayEntity(Array.emptyByteArray)))).left.map(e => Error(e.toString))

  def ignore(r: Response): Either[LogMessage, Unit] = body(r)(_ => ())

  def asBytes(r: Response): Either[LogMessage, Array[Byte]] = body(r)(EntityUtils.toByteArray)

  def asString(r: Response): Either[LogMessage, String] = body(r)(EntityUtils.toString(_, "UTF-8"))

  def asXml(r: Response): Either[LogMessage, Elem] = body(r)(e => XML.load(e.getContent))

  def asJsonObject[T](r: Response)(implicit formats: Formats, mf: Manifest[T]): Either[LogMessage, T] =
    asString(r).right.flatMap(s => allCatch.either(JsonMethods.parse(s).extract[T]).left.map(e => Error(e.toString)))

  def asFile(file: File)(r: Response): Either[LogMessage, File] = body(r) { e =>
    val os = new FileOutputStream(file)
    try e.writeTo(os) finally os.close()
    file
  }

  def header(name: String)(r: Response): Either[LogMessage, Option[String]] = body(r)(_ => r.header(name))
}
