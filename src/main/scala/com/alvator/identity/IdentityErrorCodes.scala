package com.alvator.identity

object IdentityErrorCodes {
  val IdentityErrorStart = 10000  // starting range for identity service error codes
  val IdentityErrorEnd   = 10999  // ending range for identity service error codes

  /**
   * New codes must stay between IdentityErrorStart and IdentityErrorEnd; Unknown shares the start
   * value.
   */
  val Unknown = IdentityErrorStart
  val LogonFailure      = 10001
  val JaasError         = 10002
  val MissingCredentials= 10003
  val MissingToken      = 10004
  val InvalidToken      = 10005
  val MissingDomain     = 10006
  val InvalidDomain     = 10007
}
