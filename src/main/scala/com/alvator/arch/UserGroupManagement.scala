package com.alvator.arch

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import scala.util.Random

/** Passwords of the user/group database: how they are kept and the codes for a refused one. */
object UserGroupManagement {
  /** The same type as UserGroupAPI.EncryptedString. */
  type EncryptedString = String

  private val Scheme = "pbkdf2:"
  private val random = new SecureRandom

  /** Salted with the user name (never empty), so the same name and password always give the same string. */
  def encrypt(username: String, password: String): EncryptedString = {
    val spec = new PBEKeySpec(password.toCharArray, ("user:" + username).getBytes("UTF-8"), 10000, 256)
    val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded
    Scheme + Base64.getEncoder.encodeToString(hash)
  }

  /** The candidate in the form of the stored password; every stored password has the one form. */
  def encryptToMatch(stored: EncryptedString, username: String, password: String): EncryptedString =
    encrypt(username, password)

  /** Twelve characters with upper and lower case letters and digits. */
  def buildRandomPassword(): String = {
    val sets = Seq("ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnopqrstuvwxyz", "23456789")
    val chars = sets.flatMap(set => Seq.fill(4)(set.charAt(random.nextInt(set.length))))
    new Random(random).shuffle(chars).mkString
  }

  object ErrorCodes {
    val PasswordBlank = 1
    val PasswordPolicySameAsName = 2
    val PasswordPolicyAlreadyUsed = 3
    val PasswordPolicyMinLength = 4
    val PasswordPolicyMaxLength = 5
    val PasswordPolicyDisallowedSymbol = 6
    val PasswordPolicyNoDigit = 7
    val PasswordPolicyNoUpperCase = 8
    val PasswordPolicyNoLowerCase = 9
    val PasswordPolicyNoSymbol = 10
  }
}
