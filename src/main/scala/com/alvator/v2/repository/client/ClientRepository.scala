/*
 * Derives a remote repository's endpoint URLs from its connection info.
 */
package com.alvator
package v2.repository.client

import arch._

class ClientRepository(val connInfo: RemoteConnectionInfo) extends AbstractRemoteRepositoryImpl with LoggingHelper {
  /**
   * Lazy, so buildUrl runs once, on first access rather than at construction.
   */
  lazy val serverUrl = connInfo.buildUrl(connInfo.urlRepositoryContentPath)
  lazy val searchTagsUrl = connInfo.buildUrl(connInfo.urlSearchTagsPath)
  lazy val toolUrl = connInfo.buildUrl(connInfo.urlRepositoryToolPath)
  lazy val recentFilesUrl = connInfo.buildUrl(connInfo.urlRecentFilesPath)
}
