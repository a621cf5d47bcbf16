/*
 * Exposes the signed-in user's token, domain and username and the domain's configured web root,
 * falling back to localhost:8080 over http when none is configured.
 */
package com.alvator.http

import java.net.URL
import java.net.URLEncoder
import com.alvator.arch._
import com.alvator.arch.security.Authentication

object Info {

  lazy private val webRootOpt = TokenHelper.forDomain(Authentication.domain).dk.getText(Path("/url/web"))

  lazy private val webUrl = webRootOpt map (new URL(_))
  def token()       = Authentication.token
  def domain()      = Authentication.domain
  def username()    = Authentication.username
  def host()        = webUrl map(_.getHost()) getOrElse "localhost"
  /**
   * When the configured URL has no explicit port, getPort gives -1, and -1 is returned rather than
   * 8080.
   */
  def port()        = webUrl map(_.getPort()) getOrElse 8080
  def protocol()    = webUrl map(_.getProtocol()) getOrElse "http"
  def webroot()     = webRootOpt getOrElse ""
  def escwebroot()  = esc(webroot())
  def esc(v: String) = URLEncoder.encode(v, "UTF-8")

}
