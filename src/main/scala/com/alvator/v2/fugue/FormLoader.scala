/*
 * Turns a form XML tree into a Form value. apply checks the root label and the metadata version,
 * reads the form's attributes and optional parts, then passes each top-level item element to
 * buildItem, which recurses into groups and uses buildChoice for choice lists. Only version 1 is
 * accepted; any other version returns Left with a message, while a wrong element label fails a
 * require with an exception.
 */
package com.alvator.v2.fugue

import com.alvator.arch.LoggingHelper
import com.alvator.arch._

import scala.util.control.Exception
import scala.xml.Node

object FormLoader extends LoggingHelper {
  def apply(xml: Node): Either[String, Form] = {
    require(xml.label == "form" )

    // toInt throws NumberFormatException on non-numeric text, so a malformed version escapes as an
    // exception rather than a Left.
    val version = (xml --> "metadata" ^ "@version").toInt

    if (version == 1) {
      val id = xml ^ "@id"
      val title = xml ^ "@title"
      val description = xml ^ "@description"
      val nextFieldId = (xml ^ "@nextFieldId").toInt
      // Only the exact string "true" enables the form; "TRUE" or any other value gives false.
      val enabled = "true" == (xml ^ "@enabled")
      val disabledMessage = (xml --> "disabledMessage").text
      val submitOkRedirect = (xml -?> "submitOkRedirect").map(_.text).getOrElse("")
      val validator = (xml -?> "validator").map(Validator(_))
      val storer = (xml -?> "storer").map(Storer(_))
      val head = (xml -?> "head").map(Head(_))

      // flatMap discards the None that buildItem returns for unknown types, so three items with
      // one of type "xyz" yield a list of two.
      val items = (xml \ "item").flatMap(buildItem(_)).toList

      Right(Form(version, id, title, description, nextFieldId, enabled, disabledMessage, submitOkRedirect,
                 validator, storer, head, items))
    } else Left("Invalid form version: " + version)
  }

  def buildItem(xml: Node): Option[FormItem] = {
    require(xml.label == "item" )

    val id = xml ^ "@id"
    val itemType = xml ^ "@type"

    // Groups keep no label, mandatory flag or tooltip; their nested items go through the same
    // recursive rules.
    if (itemType == "group") {
      val showCriteria = xml ^ "@showCriteria"
      val items = (xml \ "item").flatMap(buildItem(_)).toList
      Some(Group(id, showCriteria, items))
    } else {
      val label = xml ^ "@label"
      val mandatory = "true" == (xml ^ "@mandatory")
      val tooltip = (xml -?> "tooltip").map(_.text)
      // Type-specific settings come from a child element named after the type, so a "num" item
      // reads maxLength and width from its num child.
      val content = xml --> itemType

      itemType match {
        case "stext"=>
          val maxLength = content ^ "@maxLength"
          val width = content ^ "@width"
          Some(SingleLineText(id, label, maxLength, width, mandatory, tooltip))
        case "num"=>
          val maxLength = content ^ "@maxLength"
          val width = content ^ "@width"
          Some(NumericText(id, label, maxLength, width, mandatory, tooltip))
        case "ptext"=>
          val rows = content ^ "@rows"
          val columns = content ^ "@columns"
          Some(ParagraphText(id, label, rows, columns, mandatory, tooltip))
        case "cb"=>
          val orientation = content ^ "@orientation"
          val choices = (content \ "choice").map(buildChoice(_)).toList
          Some(CheckBoxes(id, label, orientation, choices, mandatory, tooltip))
        case "rb"=>
          val orientation = content ^ "@orientation"
          val choices = (content \ "choice").map(buildChoice(_)).toList
          Some(RadioButtons(id, label, orientation, choices, mandatory, tooltip))
        case "dd"=>
          val choices = (content \ "choice").map(buildChoice(_)).toList
          Some(DropDown(id, label, choices, mandatory, tooltip))
        case "date"=>
          // Any exception while reading width yields an empty string, unlike the other attributes
          // here.
          val width = onFail(content ^ "@width", "")
          val dateFormat = content ^ "@dateFormat"
          Some(Date(id, label, width, dateFormat, mandatory, tooltip))
        case "time"=>
          val width = onFail(content ^ "@width", "")
          val timeFormat = content ^ "@timeFormat"
          Some(Time(id, label, width, timeFormat, mandatory, tooltip))
        case "sbreak" => Some(SectionBreak(id, label, tooltip))
        case "upload"=> Some(Upload(id, label, mandatory, tooltip))
        // Unrecognised types yield None instead of failing the whole form.
        case _ => None
      }
    }
  }

  // Evaluates fn, falling back to t if it throws
  def onFail[T](fn: => T, t: T): T = { Exception.allCatch.opt(fn).getOrElse(t) }

  def buildChoice(xml: Node): Choice = {
    require(xml.label == "choice" )

    val name = xml ^ "@name"
    val label = xml ^ "@label"
    val selected = "true" == (xml ^ "@selected")

    Choice(name, label, selected)
  }
}
