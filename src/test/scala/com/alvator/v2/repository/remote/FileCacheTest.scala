/*
 * Checks FileCache with a parser that counts its calls. Within about a second a cached value is
 * returned even though the file changed. After that the file is checked again, and the parser runs
 * again only when the contents changed: one change gives two parses in all.
 */
package com.alvator.v2.repository.remote

import org.junit.Assert._
import org.junit.Test

import com.alvator.TestServer

class FileCacheTest {
  import DaCapoRepositoryTest._

  @Test def cachedWithinTheThrottleAndParsedAgainOnlyWhenChanged(): Unit = as {
    var parsed = 0
    val cache = new FileCache[String](TestServer.domain, bs => { parsed += 1; Some(bs.utf8String) })
    val file = repo.createData("/User/ann/c.txt")
    write(file, "one".getBytes)
    assertEquals(Some("one"), cache.getObject(file))
    write(file, "two".getBytes)
    assertEquals(Some("one"), cache.getObject(file))
    Thread.sleep(1100)
    assertEquals(Some("two"), cache.getObject(file))
    Thread.sleep(1100)
    assertEquals((Some("two"), 2), (cache.getObject(file), parsed))
  }
}
