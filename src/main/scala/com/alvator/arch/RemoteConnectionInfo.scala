package com.alvator.arch

/**
 * Where a client finds the server over HTTP: the base URL (no trailing "/") and the paths of the
 * services below it. Registered in `Elixir`, it makes the clients ask the server.
 */
case class RemoteConnectionInfo(baseUrl: String) {
  val urlQueryPath = Path("/query")
  val urlMimePath = Path("/mime")
  val urlUserGroupDBPath = Path("/usergroup")
  val urlRepositoryContentPath = Path("/repository/content")
  val urlSearchTagsPath = Path("/repository/search-tags")
  val urlRepositoryToolPath = Path("/repository/tool")
  val urlRecentFilesPath = Path("/repository/recent-files")

  def buildUrl(path: Path): String = baseUrl + path
}
