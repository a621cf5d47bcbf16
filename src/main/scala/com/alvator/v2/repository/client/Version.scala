/*
 * Parses a <v> XML element into a Version record, reading its id, by, ts and len attributes as
 * strings through XMLUtil.textOrFail.
 */
package com.alvator.v2.repository.client

import scala.xml._

import com.alvator.arch.{LoggingHelper,XMLUtil}

case class Version(id: String, by: String, ts: String, len: String) extends LoggingHelper 

// --------------------------------------------------------------------------------------------------------------------
object Version {

	//[io] <v id="" by="" ts="" len=""/>
	def apply(xml: Node): Version = {

		// An element with any other label throws IllegalArgumentException before any attribute is
		// read.
		require(xml.label == "v")

		new Version(
			XMLUtil.textOrFail(xml, "@id"), 
			XMLUtil.textOrFail(xml, "@by"), 
			XMLUtil.textOrFail(xml, "@ts"), 
			XMLUtil.textOrFail(xml, "@len")
		)
	}

}
