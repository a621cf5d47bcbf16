/*
 * Declares an empty singleton object with no fields or methods.
 */
package com.alvator.v2.usergroupdb

/**
 * With an empty body, referencing this object only creates its singleton instance.
 */
object LegacyXMLUserGroupStorage {
}
