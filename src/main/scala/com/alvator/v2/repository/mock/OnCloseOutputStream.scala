package com.alvator.v2.repository.mock

import java.io.{FilterOutputStream, OutputStream}

/** Closes the stream it wraps, then runs onClose, once. */
class OnCloseOutputStream(os: OutputStream, onClose: => Unit) extends FilterOutputStream(os) {
  private var closed = false

  override def write(b: Array[Byte], off: Int, len: Int): Unit = os.write(b, off, len)

  override def close(): Unit = if (!closed) {
    closed = true
    super.close()
    onClose
  }
}
