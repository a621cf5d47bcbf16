/*
 * Resolves a request's credentials for a domain by trying, in fixed precedence, a domain-specific
 * cookie, a generic cookie, a query parameter, the Authorization header and an anonymous token.
 * Each lookup yields a Future of optional Credentials, and buildCredentials folds them so the
 * first Some wins. Token sources are checked through CredentialsUtil with the domain's vivace
 * actor, while Basic auth asks the identity actor to log in. authResponse writes a token back as
 * response headers.
 */
package com.alvator.http.server

import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.util.Try

import akka.actor.{ActorRef, ActorSystem}

import com.alvator.api.{IdentityAPI, IdentitySettings, VivaceSettings}
import IdentityAPI._
import VivaceSettings.DefaultTimeout
import com.alvator.arch._
import com.alvator.ask._
import com.alvator.arch.security.CredentialsUtil
import TokenHelper.TokenPrefix

object AuthUtil extends LoggingHelper2 {
  implicit val system: ActorSystem                 = Elixir.get(classOf[ActorSystem])
  implicit val exeCxt: ExecutionContextExecutor    = system.dispatcher
  val identity                                     = IdentitySettings.getIdentityRoot

  def buildCredentials(req: Request, domain: Domain) = {
    implicit val vivace = VivaceSettings.getVivaceClient(domain)

    def fromDomainCookie() = buildCreds("A", req.cookie("elx.token." + domain.name).map(Token(_)), domain)

    def fromCookie() = buildCreds("B", req.cookie("elx.token"        ).map(Token(_)), domain)

    def fromParam() = buildCreds("C", req.param( "elx.token"        ).map(Token(_)), domain)

    def fromBasicAuth() = basicAuth(vivace, req, domain)

    def fromAnonymous() = anonAuth (vivace, req, domain)

    // all sources are queried; the first one in order that yields credentials wins
    Seq(fromDomainCookie(), fromCookie(), fromParam(), fromBasicAuth(), fromAnonymous()).foldLeft[Future[Option[Credentials]]](Future(None)) {
      // A Some is passed through unchanged. If an earlier future has failed, flatMap never runs,
      // so the whole result fails without consulting the later sources.
      case (f, or) =>
        f.flatMap {
          case Some(_) => f
          case None    => or
        }
    }
  }

  def authResponse(token: Token, response: Response): Response = {
    // The repeated "elx.token" key collapses in the Map, so only two headers are set.
    val headers = Map(
      "elx.token"                        -> token.toString,
      "elx.token." + token.domain.name   -> token.toString,
      "elx.token"                        -> token.toString
    )
    response.withHeaders(headers)
  }

  private def basicAuth(vivace: ActorRef, req: Request, domain: Domain): Future[Option[Credentials]] =
    req.header("Authorization") match {
      case Some(auth) if auth.startsWith("Basic ") =>
        // Try turns a malformed header, such as decoded text without a colon, into None instead of
        // an exception. A login future that fails later is not caught here.
        Try(basicAuth(auth, domain)).toOption.map(_.map(Option(_))).getOrElse(Future(None))
      case Some(auth) if auth.startsWith(TokenPrefix) =>
        val token = Token(auth.substring(TokenPrefix.length))
        CredentialsUtil.getCredentials(vivace, token).map(_.right.toOption)
      case _ => Future(None)
    }

  private def basicAuth(s: String, domain: Domain): Future[Credentials] = {
    // Drops the 6-character "Basic " prefix. The split below is at the first colon, so "u:p:q"
    // gives user "u" and password "p:q".
    val auth   = s.substring(6)
    val bytes  = ByteUtil.decodeBase64(auth)
    val up     = new String(bytes, "UTF-8")
    val idx    = up.indexOf(':')
    val username = up.substring(0, idx)
    val password = up.substring(idx + 1)

    log.info(s"Basic Authentication for $username")

    identity ? Login(domain, username, password)
  }

  private def buildCreds(id: String, opt: Option[Token], domain: Domain)
                        (implicit vivace: ActorRef): Future[Option[Credentials]]  =
    opt match {
      // A token issued for a different domain is ignored and yields None.
      case Some(token) if token.domain == domain =>
        CredentialsUtil.getCredentials(vivace, token).map {
          case Right(creds) =>
            Some(creds)
          case Left(msg) =>
            msg.log(log)
            None
        }
      case _ =>
        Future(None)
    }

  private def anonAuth(vivace: ActorRef, req: Request, domain: Domain): Future[Option[Credentials]] = {
    // Fallback token with the literal user "anonymous"; lookup errors are only logged at debug
    // level.
    val token = Token(domain, "anonymous")
    CredentialsUtil.getCredentials(vivace, token).map {
      case Right(creds) =>
        Some(creds)
      case Left(msg) =>
        log.debug(msg.msg)
        None
    }
  }
}
