package com.alvator

import java.io._
import java.nio.charset.StandardCharsets.UTF_8

import scala.util.control.Exception.allCatch
import scala.xml.Node

/**
 * The enrichments the whole code base leans on: streams, files, strings, Either chains and XML
 * lookups.
 */
package object arch {

  /** A logger for code of this package that has none of its own. */
  lazy val log: NamedLogger = new NamedLogger("com.alvator.arch")

  class RichInputStream(is: InputStream) {
    /** Copies the rest of the stream to os and answers the byte count; neither stream is closed. */
    def copyTo(os: OutputStream): Long = {
      val buf = new Array[Byte](8192)
      var total = 0L
      var n = is.read(buf)
      while (n >= 0) {
        os.write(buf, 0, n)
        total += n
        n = is.read(buf)
      }
      total
    }
    def buffered: BufferedInputStream = new BufferedInputStream(is)
    /** The rest of the stream as bytes. */
    def contents: Array[Byte] = {
      val bos = new ByteArrayOutputStream
      copyTo(bos)
      bos.toByteArray
    }
  }

  implicit def enrichInputStream(is: InputStream): RichInputStream = new RichInputStream(is)

  class RichOutputStream(os: OutputStream) {
    def buffered: BufferedOutputStream = new BufferedOutputStream(os)
    def utf8: Writer = new OutputStreamWriter(os, UTF_8)
  }

  implicit def enrichOutputStream(os: OutputStream): RichOutputStream = new RichOutputStream(os)

  implicit class RichReader(r: Reader) {
    def buffered: BufferedReader = new BufferedReader(r)
  }

  implicit class RichFile(f: File) {
    def input: FileInputStream = new FileInputStream(f)
    def output: FileOutputStream = new FileOutputStream(f)
    /** The whole file read as UTF-8. */
    def text: String = {
      val is = input
      try new String(is.contents, UTF_8) finally is.close()
    }
  }

  class RichString(s: String) {
    /** ("a", "b=c") -> for "a=b=c" sliced at '='; the whole string and "" when ch is absent. */
    def sliceAtFirst(ch: Char): (String, String) = s.indexOf(ch.toInt) match {
      case -1 => (s, "")
      case i => (s.substring(0, i), s.substring(i + 1))
    }
    def toOptInt: Option[Int] = allCatch opt s.toInt
    def toOptLong: Option[Long] = allCatch opt s.toLong
    /** Some unless the string is empty. */
    def opt: Option[String] = if (s.isEmpty) None else Some(s)
  }

  implicit def richWrapper(s: String): RichString = new RichString(s)

  /** Right-biased chaining: `-|>` maps the right value, `-->` hands it to the next step. */
  implicit class RichEither[L, R](e: Either[L, R]) {
    def -|>[R2](f: R => R2): Either[L, R2] = e.right.map(f)
    def -->[R2](f: R => Either[L, R2]): Either[L, R2] = e.right.flatMap(f)
  }

  /** All the lines of the reader, which is read to its end but not closed. */
  def br2list(br: BufferedReader): List[String] =
    Iterator.continually(br.readLine).takeWhile(_ != null).toList

  class RichNode(n: Node) {
    /** The first child (or attribute) named s; fails when there is none. */
    def -->(s: String): Node =
      (n \ s).headOption.getOrElse(throw new NoSuchElementException(s"No $s in <${n.label}>"))
    def -?>(s: String): Option[Node] = (n \ s).headOption
    /** The text of the attribute ("@name") or children named s; "" when there are none. */
    def ^(s: String): String = (n \ s).text
    def ^?(s: String): Option[String] = (n \ s).headOption.map(_.text)
  }

  implicit def node2Rich(n: Node): RichNode = new RichNode(n)
}
