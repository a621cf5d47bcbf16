package com.alvator.http

import akka.actor.ActorSystem
import com.alvator.api.ServiceAPI
import com.alvator.arch.Elixir
import scala.xml.{Elem, Unparsed}

package object server {

  type Request  = ServiceAPI.Request
  type Response = ServiceAPI.Response

  private val config = Elixir.get[ActorSystem].settings.config

  val OkResponse:                 Response = CodedResponse(200)
  val AcceptedResponse:           Response = CodedResponse(202)
  val NoContentResponse:          Response = CodedResponse(204)
  val NotModifiedResponse:        Response = CodedResponse(304)
  val BadRequestResponse:         Response = CodedResponse(400)
  val UnauthorizedResponse:       Response = CodedResponse(401)
  val ForbiddenResponse:          Response = CodedResponse(403)
  val NotFoundResponse:           Response = CodedResponse(404)

  private val allowHeaders: Map[String, String] = Map("Allow" -> "HEAD, GET, PUT, POST, DELETE")
  val MethodNotAllowedResponse:   ServiceAPI.Response =
    new ServiceAPI.Response(statusCode = 405, headers  = allowHeaders)

  val FailedDependencyResponse:   Response = CodedResponse(424)
  val InternalServerErrorResponse:Response = CodedResponse(500)
  val NotImplementedResponse:     Response = CodedResponse(501)

  private val unavailableText  = config.getString("elixir.server.unavailable")
  private val unavailableMsg: Elem =
    <html><body>{Unparsed(unavailableText)}</body></html>
  val FunctionUnavailableResponse:Response = HTMLResponse(unavailableMsg)

}
