package com.alvator.arch.security

import java.util.UUID
import javax.security.auth.Subject

import scala.collection.JavaConverters._
import scala.concurrent.Future
import scala.xml.Node

import akka.actor.{ActorRef, ActorSystem}

import com.alvator.api.IdentityAPI.SessionPath
import com.alvator.api.VivaceAPI.{CreateIfNotExists, Delete, GetData}
import com.alvator.api.VivaceSettings.{DefaultTimeout, toXml}
import com.alvator.arch._
import com.alvator.arch.usergroup.UserGroupDomain.SessionAnonPath
import com.alvator.ask._
import SecurityHelper.principals

/**
 * Sessions: a token's session is the store node SessionPath / token value, holding
 * <session user=".." admin=".." anon=".." clean=".."><group>..</group></session>.
 * CleanSessions removes the old ones unless clean="false", which only the shared anonymous session
 * (the token "anonymous", whose node makes anonymous access possible) carries.
 */
object CredentialsUtil {
  def sessionPath(token: Token): Path = SessionPath / token.value

  /** Gives the subject a new token of the domain that its DomainPrincipal names. */
  def addToken(subject: Subject): Token =
    addToken(subject, Domain(principals(subject, classOf[DomainPrincipal]).head.name))

  def addToken(subject: Subject, domain: Domain): Token = {
    val token = Token(domain, UUID.randomUUID.toString)
    subject.getPrincipals.add(TokenPrincipal(token))
    token
  }

  /** Writes the session of the subject, giving it a token first when it has none. */
  def registerToken(vivace: ActorRef, subject: Subject): Credentials = {
    if (principals(subject, classOf[TokenPrincipal]).isEmpty) addToken(subject)
    val creds = Authentication.getCredentials(subject)
    val path = sessionPath(creds.token)
    val xml = <session user={creds.username} admin={creds.isAdmin.toString} anon={creds.isAnon.toString}
                       clean={(path != SessionAnonPath).toString}>{
                creds.groups.toSeq.sorted.map(g => <group>{g}</group>)
              }</session>
    vivace ! CreateIfNotExists(path, Some(DomainKeeper.xml2bs(xml)))
    creds
  }

  def getCredentials(vivace: ActorRef, token: Token): Future[Either[LogMessage, Credentials]] = {
    implicit val exeCxt = Elixir.get(classOf[ActorSystem]).dispatcher
    (vivace ? GetData(sessionPath(token))) map { reply =>
      reply.optData.filter(_.data.nonEmpty) match {
        case Some(nd) =>
          try Right(fromXml(token, toXml(nd)))
          catch { case e: Exception => Left(LogMessage.Error(s"Bad session ${tokenSubstring(token)}: $e")) }
        case None => Left(LogMessage.Error(s"No session for ${tokenSubstring(token)}"))
      }
    }
  }

  private def fromXml(token: Token, xml: Node): Credentials =
    Credentials(token, xml ^ "@user", (xml \ "group").map(_.text).toSet,
                (xml ^ "@admin") == "true", (xml ^ "@anon") == "true")

  def removeToken(vivace: ActorRef, token: Token): Unit = vivace ! Delete(sessionPath(token))

  /** A session with admin rights for a component of the server, named requester. */
  def getAdminCredentials(vivace: ActorRef, requester: String, domain: Domain): Credentials = {
    val subject = new Subject
    subject.getPrincipals.addAll(Seq(UserPrincipal(requester), DomainPrincipal(domain.name), AdminPrincipal()).asJava)
    registerToken(vivace, subject)
  }

  /** Enough of a token to tell sessions apart in a log, without the secret. */
  def tokenSubstring(token: Token): String = token.domain.name + ":" + token.value.take(8) + "..."
}
