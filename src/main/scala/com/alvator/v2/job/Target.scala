package com.alvator.v2.job

import com.alvator.arch.{DomainKeeper, LoggingHelper, MimeType, Path, TokenHelper}
import com.alvator.arch.XMLUtil.textOrFail
import com.alvator.arch.DomainKeeper.xml2bs
import com.alvator.arch.job.JobLogging
import com.alvator.arch.param._
import com.alvator.arch.security.Authentication
import com.alvator.v2.repository.FileObject

import scala.xml._

/**
 * The status code is appended to the message, as in "msg: 404".
 */
class TargetException(val statusCode: Int, val message: String)
  extends RuntimeException(s"$message: $statusCode")

case class TargetMimeType(name: String, value: MimeType)

/**
 * Represents an interface to a Target object.
 */
trait Target {

  /* Return the name of this Target. */
  def name(): String

  /* Return the parameter definitions associated with this Target */
  def parameters(): ParameterSet

  /**
   * Constrain a given MIME type, if desired, to the constraint type
   */
  def constrainMimeType(mt: MimeType): MimeType = mt

  def getSupportedMimeTypes(mode: String): List[TargetMimeType]

  /**
   * Send the given source document to the target
   *
   * @param src        the file object representing the source document
   * @param parameters the parameters used to qualify the job request to the target
   */
  final def process(src: FileObject, parameters: Map[String, String]): Unit = {
    JobLogging.info(name(), "Starting target processing")
    // If doProcess throws, the completion message is never logged.
    doProcess(src, parameters)
    JobLogging.info(name(), "Completed target processing")
  }

  final def unableToComplete(msg: String): Nothing = JobLogging.unableToComplete(msg)

  /** The underlying implementation of process().  This does the actual work of the Target. */
  protected def doProcess(src: FileObject, parameters: Map[String, String]): Unit

  protected def copyExtensionIfNeeded(filename: String, fo: FileObject): String =
    // The extension is added only when the name has no dot at all. For example, "report" becomes
    // "report.pdf" when the file's extension is "pdf".
    if (filename.indexOf(".") < 0) filename + "." + fo.getExtension else filename
}

/**
 * The client-view of a Target object.  The object itself lives in the server,
 * but a handle to it must be passed to the client.
 */
abstract class AbstractTarget(val name: String, val xml: Node) extends Target {
  def getSupportedMimeTypes(mode: String): List[TargetMimeType] =
    // Only the "rml" mode lists MIME types. Every other mode gets an empty list.
    if (mode != "rml") Nil else
      (xml \ "rml" \ "mime-type")
        .map(n => TargetMimeType(n.text.trim, new MimeType(textOrFail(n, "@name").trim)))
        .toList

  val parameters: ParameterSet = ParameterSet(xml \ "property" flatMap (n => Template(n.text).extractParameters()))

  /* Treat a blank string as None */
  def blankNone(os: Option[String]): Option[String] =
    // A non-blank string is returned untrimmed. Only all-whitespace strings become None.
    os.flatMap(s => if (s.trim.length == 0) None else Some(s))
}

class TargetInfo(n: String, x: Node) extends AbstractTarget(n, x) {
  protected override def doProcess(src: FileObject, parameters: Map[String, String]): Unit = {
    throw new IllegalStateException("TargetInfo is a client-side object, which cannot do processing")
  }
}

object Target extends LoggingHelper {
  val TargetRoot: Path = new Path(List("target"))

  def getAllTargetNames(dk: DomainKeeper): List[String] = dk.getChildren(TargetRoot)

  def getAvailableTargetNames(dk: DomainKeeper): List[String] = getAvailableTargets(dk).map(_.name())

  /**
   * Targets that are disabled or fail to load are dropped silently, so this can list fewer names
   * than getAllTargetNames.
   */
  def getAvailableTargets(dk: DomainKeeper): List[Target] = dk.getChildren(TargetRoot).flatMap(load(dk, _).right.toOption)

  def load(id: String): Either[String, TargetInfo] = {
    val dk = TokenHelper.forDomain(Authentication.domain).dk
    load(dk, id)
  }

  def load(dk: DomainKeeper, id: String): Either[String, TargetInfo] = {
    val zkPath = TargetRoot / id
    dk.getXML(zkPath) match {
      case Some(targetDefinition) =>
        // Only the exact text "true" enables the target. "TRUE" or "yes" leaves it disabled.
        val enabled = "true".equals(textOrFail(targetDefinition, "@enabled"))
        if (!enabled) Left(s"Target is currently disabled: ${id}")
        else Right(new TargetInfo(id, targetDefinition))
      case None => Left(s"Unknown target: ${id}")
    }
  }

  def getProperties(xml: Node, parameters: Map[String, String]): Map[String, String] = {
    Map.empty[String, String] ++ (for (n <- xml \ "property") yield {
      val name = textOrFail(n, "@name")
      // The prefix "elx.target." is 11 characters, so "elx.target.host" becomes key "host". Later
      // duplicate keys replace earlier ones in the map.
      if (name.startsWith("elx.target.")) {
        (name.substring(11), Template(n.text).substitute(parameters))
      } else {
        (name, Template(n.text).substitute(parameters))
      }
    })
  }

  def getXML(dk: DomainKeeper, id: String): Option[Node] = {
    val zkPath = TargetRoot / id
    dk.getXML(zkPath)
  }

  def setXML(dk: DomainKeeper, id: String, xml: Node): Unit = {
    val zkPath = TargetRoot / id
    dk.create(zkPath, Some(xml2bs(xml)), true)
  }

  def deleteXML(dk: DomainKeeper, id: String): Unit = {
    dk.delete(TargetRoot / id)
  }
}
