package com.alvator.arch.usergroup.ldap

import com.alvator.arch.LoggingHelper2
import javax.naming.directory.SearchControls
import javax.naming.ldap.{LdapContext, LdapName, Rdn}

import scala.collection.JavaConverters._

/**
 * Helpers for LDAP search requests, with support for focusing on parts of
 * the distinguished names in the results.
 */
object LDAP extends LoggingHelper2 {

  /**
   * A search request.
   *
   * @param name The name
   * @param mode The mode, which can be 'subtree' (default), 'one-level' or 'object'
   * @param filter The filter expression
   * @param returnAttr The return attribute
   * @param focus The focus
   */
  case class SearchRequest(
    name: String,
    mode: String = SubtreeSearchMode,
    filter: Option[String] = None,
    returnAttr: String,
    focus: Focus = Focus(None, None)
  )

  /**
   * Describe the 'focus' of the search.
   *
   * @param left The left
   * @param right The right
   */
  case class Focus(
    left: Option[String],
    right: Option[String]
  )

  /**
   * The response from a SearchRequest.
   *
   * @param items A list of items
   */
  case class SearchResponse(
    items: List[SearchResponseItem]
  )

  object Id {
    def parse(s: String): Id = {
      Id {
        // getRdns lists RDNs from rightmost to leftmost, so parts starts with the last component
        // of s. Malformed input throws InvalidNameException.
        new LdapName(s).getRdns.asScala.toList.map { rdn =>
          // Stored unescaped, so "a\,b" yields "a,b" and matches plain text.
          val value = rdn.getValue.toString
          IdPart(rdn.getType, value)
        }
      }
    }
  }

  case class Id(parts: List[IdPart]) {
    def part(name: String): List[String] = parts.filter(_.name == name).map(_.value)

    override def toString: String = parts.map { i =>
      s"${escape(i.name)}=${escape(i.value)}"
    }.mkString(",")

    // Prefixes the characters that are special in a distinguished name with a backslash
    def escape(s: String): String = {
      // Backslash is replaced first so the backslashes added by the later replacements are not
      // doubled.
      s.replace("\\", "\\\\")
        .replace(",", "\\,")
        .replace("=", "\\=")
        .replace("#", "\\#")
        .replace("+", "\\+")
        .replace(">", "\\>")
        .replace("<", "\\<")
        .replace(";", "\\;")
        .replace("\"", "\\\"")
    }
  }

  case class IdPart(name: String, value: String)

  /**
   * An item in the response.
   *
   * @param name The name
   * @param values The values
   */
  case class SearchResponseItem(
    name: String,
    values: List[String]
  )

  /**
   * Perform a search against the given `LdapContext`.
   *
   * @param cxt The context
   * @param req The request
   */
  def search(cxt: LdapContext, req: SearchRequest): SearchResponse = {
    val sc = new SearchControls()

    req.mode match {
      case SubtreeSearchMode =>
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE)

      case ObjectSearchMode =>
        sc.setSearchScope(SearchControls.OBJECT_SCOPE)

      case OneLevelSearchMode =>
        sc.setSearchScope(SearchControls.ONELEVEL_SCOPE)

      // Unknown modes only log, and the search still runs with the SearchControls default scope,
      // one level.
      case other =>
        log.warn(s"Unknown search mode: $other")
    }
    // With no filter, only entries having the attribute match, e.g. "member=*".
    val filter = req.filter.getOrElse(s"${req.returnAttr}=*")
    val focus = focusFn(req.focus)

    sc.setReturningAttributes(Array(req.returnAttr))

    val items = cxt.search(req.name, filter, sc).asScala.toList.flatMap { result =>
      val name = result.getNameInNamespace
      val attrs = result.getAttributes.getAll.asScala.toList
      val values = attrs.flatMap(attr => attr.getAll.asScala.toList.map(_.toString))

      focus(SearchResponseItem(name, values))
    }

    SearchResponse(items)
  }

  def focusFn(f: Focus): SearchResponseItem => Option[SearchResponseItem] = {
    (f.left, f.right) match {
      case (Some(left), Some(right)) =>
        focus(left, right)

      case (Some(left), None) =>
        focusLeft(left)

      case (None, Some(right)) =>
        focusRight(right)

      case (_, _) =>
        sri =>
          Some(sri)
    }
  }

  // subject|name=alice,email=alice@example.org|member|name=developers,email=developers@example.org
  def focus(left: String, right: String)(sri: SearchResponseItem): Option[SearchResponseItem] = {
    // Items whose name lacks the left type are dropped; values lacking the right type are dropped,
    // but the item is kept even with no values left.
    Id.parse(sri.name).part(left).headOption map { k =>
      // Every value must parse as a distinguished name, or the whole search throws.
      SearchResponseItem(k, sri.values flatMap { v => Id.parse(v).part(right).headOption })
    }
  }

  // subject|name=alice,email=alice@example.org|member|name=developers,email=developers@example.org
  def focusLeft(left: String)(sri: SearchResponseItem): Option[SearchResponseItem] = {
    Id.parse(sri.name).part(left).headOption map { k =>
      SearchResponseItem(k, sri.values)
    }
  }

  // group|name=developers|member|name=alice,email=alice@example.org
  def focusRight(right: String)(sri: SearchResponseItem): Option[SearchResponseItem] = {
    val vs = sri.values flatMap { v => Id.parse(v).part(right).headOption }

    // Unlike focus, an item with no matching values is dropped.
    if (vs.nonEmpty) Some(SearchResponseItem(sri.name, vs)) else None
  }

  /**
   * Names start upper-case so the match in search compares req.mode against these values rather
   * than binding a new variable.
   */
  val SubtreeSearchMode = "subtree"
  val ObjectSearchMode = "object"
  val OneLevelSearchMode = "one-level"
}
