/*
 * Checks RemoteTransaction's per-run cache of bytes keyed by path. Puts made outside run are
 * dropped, nested runs see the outer run's entries, and deleted entries are gone. An entry of
 * MemoryStoreLimit bytes is kept in a temp file, which is removed once the outermost run ends.
 */
package com.alvator.v2.repository.client

import org.junit.Assert._
import org.junit.Test

import com.alvator.arch._

class RemoteTransactionTest {
  import RemoteTransaction._

  @Test def nestedRunsShareOneCacheThatLivesOnlyInsideTheOuterRun(): Unit = {
    putCachedBytes("p", "e0", Array[Byte](1))
    assertEquals(None, getCachedBytes("p"))
    run {
      putCachedBytes("p", "e1", Array[Byte](1, 2))
      run { assertEquals("e1", getCachedBytes("p").get.etag) }
      assertArrayEquals(Array[Byte](1, 2), getCachedBytes("p").get.inputStream.contents)
      deleteCachedBytes("p")
      assertEquals(None, getCachedBytes("p"))
    }
    assertEquals(None, run(getCachedBytes("p")))
  }

  @Test def largeEntriesGoToATempFileThatCloseDeletes(): Unit = {
    val data = Array.tabulate[Byte](MemoryStoreLimit)(_.toByte)
    val file = run {
      putCachedBytes("big", "e", data)
      val store = getCachedBytes("big").get.asInstanceOf[FileStore]
      assertTrue(store.file.exists)
      assertArrayEquals(data, store.inputStream.contents)
      store.file
    }
    assertFalse(file.exists)
  }
}
