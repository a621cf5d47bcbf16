package com.alvator.http.server
import java.io.{File, FileInputStream, InputStream, OutputStream}
import java.net.URL

import scala.language.postfixOps

import akka.util.{ByteString, ByteStringBuilder, CompactByteString}

import com.alvator.api.ServiceAPI._
import com.alvator.arch.{ARM, MimeType, enrichInputStream}
import com.alvator.http.server.HttpHelper.safeRedirect
import com.alvator.json.JsonFormatter
import com.alvator.v2.repository.FileObject

/**
  * Some helper objects and functions for generating Response objects.
  */
object CodedResponse {
  /**
    * An Empty response with HTTP Status code
    */
  def apply(code: Int) : Response = Response(code)
}


/**
  * An empty response with HTTP Status 201 (created) and the Location Response Header set
  * The location header is set to the given String
  */
object CreatedResponse {
  /**
    * An Empty response with HTTP Status 201 (created) and the Location Response Header set
    *
    * @param location  a relative URI as a String
    *                  to which the resource has been moved
    */
  def apply(location: String) : Response = Response(201, headers = Map("Location" -> location))
}


/**
 * Content-Length is the byte count, not the character count. ByteString("héllo") is 6 bytes in
 * UTF-8, so the header is "6" even though the text has 5 characters. compact turns a fragmented
 * ByteString into one contiguous buffer.
 */
object DataResponse {
  /**
    * Generic raw data response
    *
    * @param code      HTTP response status code
    * @param mimeType  MIME type of the data.
    * @param data      The bytes conforming the content
    */
  def apply(code: Int, mimeType: String, data: ByteString): Response = Response(code, data compact,
    Map("Content-Type" -> mimeType, "Content-Length" -> data.length.toString))

}

object ByteArrayResponse {
  /**
    * Byte Array response
    *
    * @param mimeType  MIME type of the data.
    * @param data      The bytes conforming the content
    * @param code      HTTP response status code
    */
  def apply(mimeType: String, data: Array[Byte], code: Int = 200): Response = DataResponse(code, mimeType, ByteString(data))
}

/**
 * ByteString(String) encodes the text as UTF-8. Content-Length therefore counts encoded bytes.
 */
object StringResponse {
  /**
    * HTTP Response for arbitrary strings
    *
    * @param mimeType  MIME type of the data.
    * @param text      The body of the file to send
    * @param code      HTTP response status code
    */
  def apply(mimeType: String, text: String, code: Int = 200) : Response = DataResponse(code, mimeType, ByteString(text))
}

/**
  * HTTP Response of type text/plain
  */
object TextResponse {
  /**
    * HTTP Response of type text/plain
    *
    * @param text  The body of the text to send
    * @param code  HTTP response status code
    */
  def apply(text: String, code: Int = 200) : Response = DataResponse(code, "text/plain", ByteString(text))
}

/**
  * HTTP Response of type text/xml
  */
object XMLResponse {
  /**
    * HTTP Response of type text/xml
    *
    * @param n     The XML to send as a scala.xml.Node
    * @param code  HTTP response status code
    */
  def apply(n: xml.Node, code: Int = 200) : Response = DataResponse(code, "text/xml", ByteString(n.toString))
}

/**
  * HTTP Response of type text/html
  */
object HTMLResponse {
  /**
    * HTTP Response of type text/html
    *
    * @param n     The HTML to send as a scala.xml.Node
    * @param code  HTTP response status code
    */
    def apply(n: xml.Node, code: Int = 200) : Response = DataResponse(code, "text/html", ByteString(n.toString))
}

/**
  * HTTP Response of type application/json
  *
  * JSONResponse.json will return the json content if the Response is of type application/json
  */
object JSONResponse {
  /**
    * HTTP Response of type application/json
    *
    * @param s  Body of the response
    */
  def apply(s: String) : Response = DataResponse(200, "application/json", ByteString(s))

  /**
    * HTTP Response of type application/json
    *
    * @param s     Body of the response
    * @param code  HTTP response status code
    */
  def apply(s: String, code: Int) : Response = DataResponse(code, "application/json", ByteString(s))

  /**
    * HTTP Response of type application/json
    *
    * @param map   Map structure to be converted to JSON for the Response body
    */
  def apply(map: Map[String, Any]) : Response = apply(JsonFormatter.build(map))

  /**
    * HTTP Response of type application/json
    *
    * @param map   Map structure to be converted to JSON for the Response body
    * @param code  HTTP response status code
    */
  def apply(map: Map[String, Any], code: Int) : Response = apply(JsonFormatter.build(map), code)

  /**
    * Extractor for Json Content
    *
    * @param r The JSONResponse
    * @return  Some(String) if the response is of MIME type application/json otherwise None
    */
  def json(r: Response): Option[String] =
    // Only an exact Some("application/json") matches. Any other value, including one carrying
    // parameters such as a charset, yields None.
    if (Some("application/json") == r.mimeType) Some(r.bytes.utf8String)
    else None
}

/**
  * A Response that can be created from a callback function supplied with a OutputStream
  *
  * The OutputStream can be used like any other Java OutputStream and data written to it will serve as the body
  * of the final Response.
  */
object ChannelledResponse {
  /**
    * Generate a HTTP Response Object using a callback function that has a OutputStream to write the body.
    *
    * @param mimeType MIME type of the data.
    * @param fn       A function that takes an OutputStream and returns Unit.  Data can be written to the OutputStream
    *                 and will be included the generated body.
    * @param code     HTTP response status code
    * @return         The Response object.
    */
  def apply(mimeType: MimeType, fn: OutputStream => Unit, code: Int = 200) : Response = {
      val bsb = new ByteStringBuilder()
      // fn must write everything before it returns, because the builder's result is taken
      // immediately afterwards. The whole body is held in memory.
      fn(bsb asOutputStream)
      DataResponse(code, mimeType.value, bsb result)
  }
}

/**
  * A Response that can be generated from an InputStream
  *
  * The stream is read completely into memory but not closed; closing it remains the caller's responsibility.
  */
object StreamResponse {
  /**
    * Generate a HTTP Response Object from an InputStream
    *
    * @param code     HTTP response status code
    * @param mimeType MIME type of the data.
    * @param is       the InputStream
    * @return         The Response object generated from the InputStream content.
    */
  def apply(code: Int, mimeType: MimeType, is: InputStream) : Response = {
    val bsb = new ByteStringBuilder()
    // The entire input is buffered, so heap use grows with the stream's length. The stream is left
    // open.
    is copyTo (bsb asOutputStream)
    DataResponse(code, mimeType.value, bsb result)
  }
}

/**
  * A Response that can be generated from an InputStream
  *
  * The stream is read completely into memory but not closed; closing it remains the caller's responsibility.
  */
object InputStreamResponse {
  /**
    * Generate a HTTP Response Object from an InputStream
    *
    * @param mimeType MIME type of the data.
    * @param is       The InputStream to generate the body of the Response
    * @param code     HTTP response status code
    * @return         The Response object.
    */
  def apply(mimeType: MimeType, is: InputStream, code: Int = 200) : Response =
    // This only reorders the arguments so that code can default to 200. Buffering and closing
    // behave as in StreamResponse.
    StreamResponse(code, mimeType, is)
}


object FileObjectResponse {
  /**
    * Generate a HTTP Response Object from an FileObject
    *
    * @param mimeType MIME type of the data.
    * @param fo       The FileObject to generate the body of the Response
    * @param code     HTTP response status code
    * @return         The Response object.
    */
  def apply(mimeType: MimeType, fo: FileObject, code: Int = 200) : Response = {
    // ARM closes the FileObject stream once StreamResponse has copied it into memory.
    // StreamResponse itself never closes what it reads.
    ARM.run { implicit arm =>
      StreamResponse(code, mimeType, arm manage fo.getInputStream)
    }
  }
}

object ByteStringResponse {
  /**
    * Generate a HTTP Response Object from an a ByteString
    *
    * @param mimeType MIME type of the data.
    * @param bytes    The ByteString with the bytes to generate the Response from
    * @param code     HTTP response status code
    * @return         The Response object.
    */
  def apply(mimeType: MimeType, bytes: ByteString, code: Int = 200) : Response =
    DataResponse(code, mimeType.value, bytes)
}

object FileResponse {
  /**
    * Generate a HTTP Response Object from a File
    *
    * @param mimeType MIME type of the data.
    * @param file     The File
    * @param code     HTTP response status code
    * @return         The Response object.
    */
  def apply(mimeType: MimeType, file: File, code: Int = 200): Response = ARM.run { implicit arm =>
    // The FileInputStream is closed by ARM after the copy, whether or not the copy succeeds.
    StreamResponse(code, mimeType, arm manage new FileInputStream(file))
  }
}

object URLResponse {
  /**
    * Generate a HTTP Response Object from a URL
    *
    * @param mimeType MIME type of the data.
    * @param url      The URL
    * @param code     HTTP response status code
    * @return         The Response object.
    */
  def apply(mimeType: MimeType, url: URL, code: Int = 200) : Response = ARM.run { implicit arm =>
    // The connection stream from openStream is closed by ARM after the body is read into memory.
    StreamResponse(code, mimeType, arm manage url.openStream())
  }
}

object TempFileResponse {
  /**
    * Generate a HTTP Response Object from a File, which will be deleted
    * after the content is generated.
    *
    * @param mimeType MIME type of the data.
    * @param file     The File
    * @param code     HTTP response status code
    * @return         The Response object.
    */
  def apply(mimeType: MimeType, file: File, code: Int = 200): Response = {
    val ret = ARM.run { implicit arm =>
      StreamResponse(code, mimeType, arm manage new FileInputStream(file))
    }
    // Deletion waits until ARM.run has closed the stream, since some platforms refuse to delete an
    // open file. If reading throws, this line is never reached and the file stays on disk. A false
    // result from delete is ignored.
    file delete ()
    ret
  }
}

/**
  * Short hand for a TextResponse with a fault code
  */
object ErrorResponse {

  /**
    * @param code HTTP response status code
    * @param message  Optional description of the problem
    */
  def apply(code: Int, message: Option[String] = None) : Response = message match {
    case Some(msg) => TextResponse(msg, code)
    // With no message, the response carries only the status code, with no body and no headers.
    case None      => Response(code)
  }

  /**
   * Unlike the Option overload with Some, this one sets no Content-Type or Content-Length header.
   * So ErrorResponse(404, "x") and ErrorResponse(404, Some("x")) produce different headers.
   */
  def apply(code: Int, message: String) : Response = Response(code, CompactByteString(message))
}

/**
  * Can be thrown inside the Service block.  It will be caught by the Service Processor and the
  * appropriate Http Error Response generated.
  *
  * @param code HTTP response status code
  * @param message Optional description of the problem
  */
class ExceptionResponse(val code: Int, val message: Option[String] = None) extends RuntimeException(message getOrElse "") {
  /**
   * With message None, the exception's own message is the empty string, and the response has no
   * body.
   */
  def getResponse() : Response = ErrorResponse(code, message)
  override def toString() = s"ExceptionResponse($code,$message)"
}

/**
  * Redirects to a given URL
  *
  * @param url  The target of the redirect
  * @param code HTTP response status code
  */
object RedirectResponse {
  /**
   * The target passes through safeRedirect before it becomes the Location header, and the status
   * defaults to 302.
   */
  def apply(url: String, code: Int = 302) : Response = Response(code, headers = Map("Location" -> safeRedirect(url)))
}
