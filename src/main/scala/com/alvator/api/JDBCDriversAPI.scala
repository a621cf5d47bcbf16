package com.alvator.api

import com.alvator.ask.Replyable

/** The messages of the JDBC driver registry (JDBCDriversModule) and its per-domain JDBCDrivers. */
object JDBCDriversAPI {
  val StartDomain = UserGroupAPI.StartDomain
  type StartDomain = UserGroupAPI.StartDomain

  /** A registered driver; the id is given by the store when it is added. */
  case class JDBCDriver(id: String = "", name: String, className: String, url: String)
  case class JDBCDrivers(drivers: Set[JDBCDriver])

  case object Get extends Replyable[JDBCDrivers]
  /** Answered with the driver as saved, with its id. */
  case class Add(driver: JDBCDriver) extends Replyable[JDBCDriver]
  case class Edit(driver: JDBCDriver)
  case class Delete(id: String)
}
