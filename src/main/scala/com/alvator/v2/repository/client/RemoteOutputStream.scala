/*
 * Buffers written bytes in memory and sends them all to writeFile, with the append flag, on close.
 */
package com.alvator.v2.repository.client

import java.io.ByteArrayOutputStream

class RemoteOutputStream(val repositoryUtil: RemoteRepositoryUtil, fo: RemoteFileObject, append: Boolean) extends ByteArrayOutputStream() {
  override def close(): Unit = {
    repositoryUtil.writeFile(fo, toByteArray, append)
  }
}
