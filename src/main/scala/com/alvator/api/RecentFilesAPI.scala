package com.alvator.api

import com.alvator.arch.{Credentials, Path}

/** The list of files a user opened lately; sent to the domain's DaCapo repository. */
object RecentFilesAPI {
  case class AddRecentFile(credentials: Credentials, path: Path)
}
