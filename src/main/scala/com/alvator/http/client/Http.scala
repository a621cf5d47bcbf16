/*
 * Builds requests as values, as in GET(url).withString(text, type), and runs them on one pooled
 * client that every Http shares, each instance bringing its own timeouts. The handler gets the
 * response while it is still open, and it is closed once the handler returns or throws, so the
 * handler must read the body before returning. Connection and read failures come back as a Left
 * naming the method and URL, while a request the client rejects is thrown.
 */
package com.alvator.http.client

import java.io.IOException

import org.apache.http.{HttpEntity, HttpResponse, ProtocolException}
import org.apache.http.client.ClientProtocolException
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.{ByteArrayEntity, ContentType, StringEntity}
import org.apache.http.impl.client.HttpClients

import com.alvator.arch.LogMessage

/** An HTTP request to a URL, with headers and an optional body. */
case class Request(method: String, url: String, headers: Map[String, String] = Map.empty, entity: Option[HttpEntity] = None) {
  /**
   * Later keys win, so adding a header that is already present replaces its value and each name is
   * sent once.
   */
  def withHeaders(hs: Map[String, String]): Request = copy(headers = headers ++ hs)
  def withBytes(bytes: Array[Byte], contentType: String): Request =
    copy(entity = Some(new ByteArrayEntity(bytes, ContentType.parse(contentType))))
  def withString(s: String, contentType: String): Request =
    // The charset is always UTF-8, so contentType here is a bare MIME type such as "text/plain",
    // whereas withBytes parses a full value.
    copy(entity = Some(new StringEntity(s, ContentType.create(contentType, "UTF-8"))))
}

class Method(name: String) { def apply(url: String): Request = Request(name, url) }
object GET extends Method("GET")
object HEAD extends Method("HEAD")
object POST extends Method("POST")

/** The response, open while its handler runs. */
case class Response(response: HttpResponse) {
  def code: Int = response.getStatusLine.getStatusCode
  def optEntity: Option[HttpEntity] = Option(response.getEntity)
  def header(name: String): Option[String] = Option(response.getFirstHeader(name)).map(_.getValue)
}

/**
 * Runs a request with a timeout in seconds and hands the response to a handler; a failed
 * connection is a Left, and a request the client refuses to send throws its ProtocolException.
 */
class Http(timeoutSecs: Int) {
  /**
   * Seconds become milliseconds: Http(60) waits up to 60000 ms to connect and up to 60000 ms for
   * each read.
   */
  private val config = RequestConfig.custom.setConnectTimeout(timeoutSecs * 1000).setSocketTimeout(timeoutSecs * 1000).build

  def apply[T](req: Request)(handler: Response => Either[LogMessage, T]): Either[LogMessage, T] = {
    val builder = RequestBuilder.create(req.method).setUri(req.url).setConfig(config)
    req.headers.foreach(h => builder.addHeader(h._1, h._2))
    req.entity.foreach(builder.setEntity)
    try {
      val response = Http.client.execute(builder.build)
      try handler(Response(response)) finally response.close()
    } catch {
      // This case must come before the IOException case because ClientProtocolException is an
      // IOException; here the wrapped ProtocolException escapes instead of becoming a Left.
      case e: ClientProtocolException if e.getCause.isInstanceOf[ProtocolException] => throw e.getCause
      // The handler runs inside this try, so an IOException it throws also becomes a Left.
      case e: IOException => Left(LogMessage.Error(s"${req.method} ${req.url}: $e"))
    }
  }
}

object Http {
  private val client = HttpClients.custom.setMaxConnPerRoute(100).setMaxConnTotal(200).build
  private val default = new Http(60)

  /**
   * The DummyImplicit keeps this two-argument form from clashing with the curried one after
   * erasure.
   */
  def apply[T](req: Request, handler: Response => Either[LogMessage, T])(implicit d: DummyImplicit): Either[LogMessage, T] =
    default(req)(handler)
  def apply[T](req: Request)(handler: Response => Either[LogMessage, T]): Either[LogMessage, T] = default(req)(handler)
}
