/*
 * Loads a signed key=value licence text stored for each domain, checks its DSA signature and
 * expiry date, and caches the result by domain. The public accessors all go through licence(),
 * which reads the stored version of the licence path and reuses the cached Licence when that
 * version matches, otherwise reloading through loadLicence. The text is split into signature lines
 * starting with "+" and property lines containing "=", with "#" lines dropped. The signature is
 * then checked over the property lines before the map is built and its expiry checked. A missing
 * text or any failure yields a Licence with empty properties, which isEmpty reports.
 */
package com.alvator.arch

import java.io._
import java.util.concurrent.ConcurrentHashMap
import collection.JavaConverters._
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.apache.commons.codec.binary.Base64
import java.security._
import java.security.spec.X509EncodedKeySpec

import com.alvator.arch.security.Authentication

case class Licence(domain: Domain, version: Long, properties: Map[String, String])

object Licence {

  val LicencePath: Path = new Path(List("licence"))

  val Expiry = "expiry"
  val ExpiryNone = "none"

  val DateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")

  val PublicKeyBytes =
    "MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZp\n" +
    "RV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fn\n" +
    "xqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuE\n" +
    "C/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJ\n" +
    "FnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImo\n" +
    "g9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAX77DaQPXLUOTHrVrh9STyd0rSfWQselY8vuo\n" +
    "ZvjRWo4+FWSV3dEslgwkSicfLuzd4lvEPs9fln5qY4//FJJovxG87kfy8dc5a7UzoSWC3Xmcspn5\n" +
    "tqGu9HW7YmHGaaGKSqx5UJCITbPdTak72T0qDJ6FNKw1Ah4qu63lQqwurKw="

  val Algorithm = "DSA"

  /**
   * Built once, when the object is first initialised, from the Base64 X.509 bytes above.
   */
  val PublicKey: PublicKey = buildPublicKey()

  /**
   * Concurrent map so callers on different threads can read and replace entries for their domain.
   */
  private var licences = new ConcurrentHashMap[Domain, Licence]().asScala

  def isEmpty(): Boolean = licence.properties.isEmpty

  def property(key: String): Option[String] = licence.properties.get(key)

  def keys(): Seq[String] = licence.properties.keys.toSeq

  def properties(): Map[String, String] = licence.properties

  private def licence(): Licence = {
    val dk = TokenHelper.forDomain(Authentication.domain).dk
    // Uses -1 when stat finds nothing, so an absent licence still has a version to compare against
    // the cache.
    val version = dk.stat(LicencePath) map (_.version) getOrElse -1L
    licences.get(Authentication.domain) match {
      // Example: cached version 3 and stored version 4 do not match, so the text is read and
      // checked again.
      case Some(lic) => if (lic.version == version) lic else loadLicence(dk, version)
      case None => loadLicence(dk, version)
    }
  }

  private[arch] def loadLicence(dk: DomainKeeper, version: Long): Licence = {
    val lic = dk.getText(LicencePath).flatMap { (txt) =>
      loadLicence(txt) match {
        case Left(msg) =>
          new NamedLogger("Licence").warn(msg)
          None
        case Right(props) =>
          Some(Licence(dk.domain, version, props))
      }
    }.getOrElse {
      // licence with empty properties set if none could be loaded
      Licence(dk.domain, version, Map.empty)
    }
    // Empty licences are cached too, so repeated calls at the same version do not reread or
    // reverify the text.
    licences.put(dk.domain, lic)
    lic
  }

  def loadLicence(txt: String): Either[String, Map[String, String]] = {

    def verifySignature(properties: List[String], signature: Array[Byte])
        : Either[String, List[String]] = {
      // No "+" lines gives an empty signature string, which decodes to an empty array and lands
      // here.
      if ((signature == null) || (signature.length == 0)) {
        Left("Licence not available")
      } else {
        try {
          val message = properties.mkString("\n")
          // The signed bytes are the property lines in file order joined by newlines and trimmed,
          // so reordering or editing any line breaks verification.
          val bytes = message.trim.getBytes("UTF-8")
          val sig = Signature.getInstance(PublicKey.getAlgorithm)
          sig.initVerify(PublicKey)
          sig.update(bytes, 0, bytes.length)
          if (sig.verify(signature)) Right(properties) else Left("Verify Error")
        } catch {
          case e: Exception => Left("Exception: " + e)
        }
      }
    }

    def buildProperties(properties: List[String]): Map[String, String] = {
      properties.foldLeft(Map.empty[String, String]) { (map, line) =>
        map + line.sliceAtFirst('=')
      }
    }

    val (signature, properties) = br2list(new StringReader(txt).buffered)
        .filter(!_.startsWith("#")).partition(_.startsWith("+")) match {
      // Several "+" lines are joined with newlines after the "+" is dropped, so a signature
      // wrapped across lines decodes as one.
      case (sig, props) => (sig.map(_.substring(1)).mkString("\n"), props.filter(_.contains("=")))
    }
    val sigBytes = Base64.decodeBase64(signature.getBytes("US-ASCII"))
    verifySignature(properties, sigBytes) -|> buildProperties --> verifyExpiry
  }

  def verifyExpiry(props: Map[String, String]): Either[String, Map[String, String]] =
    props.get(Expiry) match {
      // "none" means the licence never expires.
      case Some(expiry_string) if expiry_string == ExpiryNone => Right(props)
      case Some(expiry_string) => 
        try {
          val expiry = DateFormat.parseLocalDate(expiry_string)
          // The date must be strictly after today, so a licence whose expiry is today is already
          // rejected.
          if (expiry.isAfter(new LocalDate)) Right(props) else Left("Expired: " + expiry_string)
        } catch {
          case _: java.lang.IllegalArgumentException => Left("Can't parse date: " + expiry_string)
        }
      // An empty map passes without an expiry key.
      case None if props.isEmpty => Right(props)
      case None => Left("No expiry date")
    }

  private def buildPublicKey(): PublicKey = {
    val bytes = Base64.decodeBase64(PublicKeyBytes.getBytes("US-ASCII"))
    val publicKeySpec = new X509EncodedKeySpec(bytes)
    val keyFactory = KeyFactory.getInstance(Algorithm)
    keyFactory.generatePublic(publicKeySpec)
  }
}
