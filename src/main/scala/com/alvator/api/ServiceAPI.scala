package com.alvator.api

import akka.util.ByteString

import com.alvator.arch.{Credentials, Path}

/** The request and response of the servlet framework and of the actor services behind it. */
object ServiceAPI {
  /** The request parameter that names the timeout mode, quoted when an async reply times out. */
  val AsyncTimeout = "elx.async.timeout"

  case class Request(path: Path, method: String, webapp: Path, servlet: Path, encoding: Option[String],
                     bodyType: Option[String], headers: Map[String, String], cookies: Map[String, String],
                     params: Map[String, Seq[String]], body: ByteString, remoteAddress: String) {
    def header(name: String): Option[String] = headers.find(_._1.equalsIgnoreCase(name)).map(_._2)
    def cookie(name: String): Option[String] = cookies.get(name)
    def param(name: String): Option[String] = params.get(name).flatMap(_.headOption)
    def bodyBytes: Array[Byte] = body.toArray
    def bodyText: String = body.decodeString(encoding.getOrElse("UTF-8"))
  }

  case class Response(code: Int, bytes: ByteString = ByteString.empty, headers: Map[String, String] = Map.empty,
                      cookies: Map[String, String] = Map.empty) {
    def this(statusCode: Int, headers: Map[String, String]) = this(statusCode, ByteString.empty, headers)
    def mimeType: Option[String] = headers.get("Content-Type")
    def withHeaders(hs: Map[String, String]): Response = copy(headers = headers ++ hs)
    def withHeader(name: String, value: String): Response = withHeaders(Map(name -> value))
  }

  case class AuthenticatedRequest(credentials: Credentials, request: Request)
}
