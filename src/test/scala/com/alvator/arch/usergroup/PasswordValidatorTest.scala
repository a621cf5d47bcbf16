/*
 * Calls PasswordValidator.check directly with DefaultPasswordPolicy and variants made with copy.
 * The helper maps each failure to its error code, so every rule can be triggered alone. A password
 * that passes comes back encrypted in a Right.
 */
package com.alvator.arch.usergroup

import org.junit.Assert._
import org.junit.Test

import com.alvator.api.UserGroupAPI._
import com.alvator.arch.UserGroupManagement.ErrorCodes._
import com.alvator.arch.UserGroupManagement.encrypt
import com.alvator.arch.usergroup.UserGroupStore.UserInfo

class PasswordValidatorTest {
  val p = DefaultPasswordPolicy
  /**
   * The Left of check carries the error code, so None here means the password passed.
   */
  def code(policy: PasswordPolicy, pw: String, user: Option[UserInfo] = None): Option[Int] =
    PasswordValidator.check(policy, user, "ann", pw).left.toOption

  @Test def eachRuleGivesItsCode(): Unit = {
    assertEquals(Some(PasswordBlank), code(p, "   "))
    assertEquals(Some(PasswordPolicyMinLength), code(p, "abc12"))
    assertEquals(Some(PasswordPolicyMaxLength), code(p.copy(maxLength = 8), "abcdefghi"))
    assertEquals(None, code(p, "abcdefghijklmnopqrstu"))
    val strict = p.copy(mustHaveDigit = true, mustHaveUpperCase = true, mustHaveLowerCase = true,
                        mustHaveSymbolSet = "!#", mustNotHaveSymbolSet = "$")
    // "Abc1!$xx" has a digit, an upper-case and a lower-case letter and the required '!', so only
    // the forbidden '$' can fail it.
    assertEquals(Some(PasswordPolicyDisallowedSymbol), code(strict, "Abc1!$xx"))
    // Each of this string and the next three lacks exactly one required class: a digit, an
    // upper-case letter, a lower-case letter, then a symbol from "!#".
    assertEquals(Some(PasswordPolicyNoDigit), code(strict, "Abcd!xx"))
    assertEquals(Some(PasswordPolicyNoUpperCase), code(strict, "abc1!xx"))
    assertEquals(Some(PasswordPolicyNoLowerCase), code(strict, "ABC1!XX"))
    assertEquals(Some(PasswordPolicyNoSymbol), code(strict, "Abc1xxx"))
    // the checks run on the trimmed input, the untrimmed one is encrypted
    assertEquals(Right(encrypt("ann", " Abc1!xx ")), PasswordValidator.check(strict, None, "ann", " Abc1!xx "))
  }

  @Test def sameAsNameAndHistoryAreCheckedAgainstTheStoredUser(): Unit = {
    val ann = UserInfo("ann", encrypt("ann", "current3"), false, true,
                       previousPasswords = List(encrypt("ann", "first1"), encrypt("ann", "second2")))
    // The password "ann" equals the login name. Turning notSameAsLogon off and lowering minLength
    // to 3 lets the three letters through.
    assertEquals(Some(PasswordPolicySameAsName), code(p, "ann", Some(ann)))
    assertEquals(None, code(p.copy(notSameAsLogon = false, minLength = 3), "ann", Some(ann)))
    // "second2" is in ann's previousPasswords, so it is refused under the default history count
    // but accepted with differentPasswordCount = 1.
    assertEquals(Some(PasswordPolicyAlreadyUsed), code(p, "second2", Some(ann)))
    assertEquals(None, code(p.copy(differentPasswordCount = 1), "second2", Some(ann)))
    // With no stored user there is no history to compare against, so the same password passes.
    assertEquals(None, code(p, "second2"))
  }
}
