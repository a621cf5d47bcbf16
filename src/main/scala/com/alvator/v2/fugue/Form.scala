package com.alvator.v2.fugue

import scala.xml.Node

case class Form (
    version : Int,
    id : String,
    title : String,
    description : String,
    nextFieldId : Int,
    enabled : Boolean,
    disabledMessage : String,
    submitOkRedirect : String,
    validator : Option[Validator],
    storer : Option[Storer],
    head : Option[Head],
    items : List[FormItem]
) {
  def xml (path : String) : Node = 
    <form id={id} title={title} description={description} nextFieldId={nextFieldId.toString} enabled={enabled.toString}>
      <metadata version={version.toString} path={path}/> 
      <disabledMessage>{disabledMessage}</disabledMessage>
      <submitOkRedirect>{submitOkRedirect}</submitOkRedirect>
    {List(validator,storer,head).flatten.map(_.xml)}
    {items.map(_.xml)}
    </form>
}

object Form {
  def safeId (form : Form) : Option[String] = {
    val id = form.id.trim
    if (id.length() == 0) None
    else Some(safeId(id))
  }
  
  // Replaces characters that are unsafe in file names with underscores
  def safeId (s : String) : String = {
    List("/", "\\", "*", "?", "&", "<", ">", "|").foldLeft(s) {(id, ch) =>
      id.replace(ch,"_")
    }
  }
}

trait FormItem {
  def id() : String
  def xml() : Node
}

trait XmlSupplier {
  def xml() : Node
}

abstract class AbstractFormItem () extends FormItem {
  def id() : String
  def itemType : String
  def label : String
  def tooltip : Option[String]
  def mandatory : Boolean
  
  def xml() : Node = 
    <item id={id} type={itemType} label={label} mandatory={mandatory.toString}>
      {xmlContent}
      {tooltip.map{tt => <tooltip>{tt}</tooltip>}.toList}
    </item>
    
  protected def xmlContent() : Node
}

case class SingleLineText (
  id : String,
  label : String,
  maxLength : String,
  width : String,
  mandatory : Boolean,
  tooltip : Option[String]
) extends AbstractFormItem () {
  val itemType = "stext"
  
  def xmlContent() : Node = 
    <stext maxLength={maxLength} width={width}/>
}

case class NumericText (
  id : String,
  label : String,
  maxLength : String,
  width : String,
  mandatory : Boolean,
  tooltip : Option[String]
) extends AbstractFormItem () {
  val itemType = "num"
  
  def xmlContent() : Node = 
    <num maxLength={maxLength} width={width}/>
}

case class ParagraphText (
  id : String,
  label : String,
  rows : String,
  columns : String,
  mandatory : Boolean,
  tooltip : Option[String]
) extends AbstractFormItem () {
  val itemType = "ptext"
  
  def xmlContent() : Node =
    <ptext rows={rows} columns={columns}/>
}

case class CheckBoxes (
  id : String,
  label : String,
  orientation : String,
  choices : List[Choice],
  mandatory : Boolean,
  tooltip : Option[String]
) extends AbstractFormItem () {
  val itemType = "cb"
  
  def xmlContent() : Node = 
    <cb orientation={orientation}>
    {choices.map{choice => choice.xml}}
    </cb>
}

case class RadioButtons (
  id : String,
  label : String,
  orientation : String,
  choices : List[Choice],
  mandatory : Boolean,
  tooltip : Option[String]
) extends AbstractFormItem () {
  val itemType = "rb"
  
  def xmlContent() : Node = 
    <rb orientation={orientation}>
    {choices.map{choice => choice.xml}}
    </rb>
}

case class DropDown (
  id : String,
  label : String,
  choices : List[Choice],
  mandatory : Boolean,
  tooltip : Option[String]
) extends AbstractFormItem () {
  val itemType = "dd"
  
  def xmlContent() : Node = 
    <dd>
    {choices.map{choice => choice.xml}}
    </dd>
}

case class Date (
  id : String,
  label : String,
  width : String,
  dateFormat : String,
  mandatory : Boolean,
  tooltip : Option[String]
) extends AbstractFormItem () {
  val itemType = "date"
  
  def xmlContent() : Node = 
    <date dateFormat={dateFormat} width={width}/>
}

case class Time (
  id : String,
  label : String,
  width : String,
  timeFormat : String,
  mandatory : Boolean,
  tooltip : Option[String]
) extends AbstractFormItem () {
  val itemType = "time"
  
  def xmlContent() : Node = 
    <time timeFormat={timeFormat} width={width}/>
}

case class SectionBreak (
  id : String,
  label : String,
  tooltip : Option[String]
) extends AbstractFormItem {
  val itemType = "sbreak"
  val mandatory = false
  
  def xmlContent() : Node = <sbreak/>
}

case class Upload (
  id : String,
  label : String,
  mandatory : Boolean,
  tooltip : Option[String]
) extends AbstractFormItem {
  val itemType = "upload"
  
  def xmlContent() : Node = <upload/>
}

case class Group (
  id : String,
  showCriteria : String,
  items : List[FormItem]
) extends FormItem {
  def xml() : Node = 
    <item type="group" id={id} showCriteria={showCriteria}>
      {items.map(_.xml)}
    </item>
}

case class Choice (
  name : String,
  label : String,
  selected : Boolean
) {
  def this (name : String, label : String) = this (name, label, false)
  
  def id : String = if (name == "") label else name

  def xml() : Node = 
    <choice name={name} label={label} selected={selected.toString}/>
}
