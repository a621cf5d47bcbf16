/*
 * Passes HTTP request bodies to an actor as JSON. Each body is parsed and extracted to an untyped
 * message. get asks the actor and returns its reply as pretty-printed JSON. post only sends the
 * message and answers OK at once.
 */
package com.alvator.http.server

import akka.actor.{ActorRef, ActorSystem}
import akka.pattern.ask
import com.alvator.api.AmbienceSettings
import org.json4s._
import org.json4s.native.JsonMethods._
import org.json4s.native.JsonParser
import org.json4s.native.Printer.pretty

import scala.concurrent.Future

class RESTProxy(system: ActorSystem, actor: ActorRef, formats: Formats = DefaultFormats)
 extends AmbienceSettings {
  implicit val exeContext = system.dispatcher
  implicit val f = formats

  def get(request: Request): Future[Response] = {
    val json = JsonParser.parse(request.bodyText)
    val msg = json.extract[Any]
    // If the actor does not reply within DefaultTimeout, the returned future fails.
    val ret = ask(actor, msg)(DefaultTimeout)
    ret.map { obj =>
      val json = Extraction.decompose(obj)
      val doc = render(json)
      JSONResponse(pretty(doc))
    }
  }

  def post(request: Request): Response = {
    val json = JsonParser.parse(request.bodyText)
    val msg = json.extract[Any]
    actor ! msg
    OkResponse
  }
}
