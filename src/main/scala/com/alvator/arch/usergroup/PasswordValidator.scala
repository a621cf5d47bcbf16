/*
 * Checks a candidate password against a PasswordPolicy and returns its encrypted form, or a Left
 * error code for the first rule it breaks. The checks run in a fixed order: blank, then name and
 * history (only when a user is given), then length, then disallowed characters, then required
 * character classes.
 */
package com.alvator.arch.usergroup

import com.alvator.api.UserGroupAPI._
import UserGroupStore._
import com.alvator.arch.UserGroupManagement._

object PasswordValidator {
  def check(
    policy: PasswordPolicy,
    optUser: Option[UserInfo],
    name: String,
    password: String): Either[Int, EncryptedString] =
  {
    val p = password.trim

    if (p.length == 0) Left(ErrorCodes.PasswordBlank)
    else {
      // Encrypts the untrimmed input, while blank, length and character checks use the trimmed
      // copy.
      val encryptedPassword: EncryptedString = encrypt(name, password)

      optUser.foreach { user =>
        // The trimmed password is compared to the user name with exact, case-sensitive equality.
        if (policy.notSameAsLogon && user.name == p)
          // This return leaves check itself, not just the foreach closure.
          return Left(ErrorCodes.PasswordPolicySameAsName)

        // Only the first differentPasswordCount stored passwords are compared; zero or negative
        // skips history.
        user.previousPasswords.take(policy.differentPasswordCount).find(_ == encryptedPassword).foreach { _ =>
          return Left(ErrorCodes.PasswordPolicyAlreadyUsed)
        }
      }

      val len = p.length
      // Length is that of the trimmed password, so with minLength 8, "  abc  " counts as 3 and
      // fails; a maxLength of zero or less means no upper limit.
      if (len < policy.minLength)
        Left(ErrorCodes.PasswordPolicyMinLength)
      else if (policy.maxLength > 0 && len > policy.maxLength)
        Left(ErrorCodes.PasswordPolicyMaxLength)
      else {
        var (hasDigit, hasLower, hasUpper, hasSymbol) = (false, false, false, false)
        val symbols = policy.mustHaveSymbolSet
        val notSymbols = policy.mustNotHaveSymbolSet

        for (ch <- p) {
          hasDigit  |= ch.isDigit
          hasLower  |= ch.isLower
          hasUpper  |= ch.isUpper
          hasSymbol |= symbols.indexOf(ch) >= 0
          // A disallowed character ends the scan at once, so this error wins over any
          // missing-class error.
          if (notSymbols.indexOf(ch) >= 0)
            return Left (ErrorCodes.PasswordPolicyDisallowedSymbol)
           }

        if (!hasDigit && policy.mustHaveDigit)
          Left(ErrorCodes.PasswordPolicyNoDigit)
        else if (!hasUpper && policy.mustHaveUpperCase)
          Left(ErrorCodes.PasswordPolicyNoUpperCase)
        else if (!hasLower && policy.mustHaveLowerCase)
          Left(ErrorCodes.PasswordPolicyNoLowerCase)
        else if (symbols.length > 0 && !hasSymbol)
          Left(ErrorCodes.PasswordPolicyNoSymbol)
        else
          Right(encryptedPassword)
      }
    }
  }
}
