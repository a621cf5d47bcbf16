package com.alvator.arch.param

/** The parameters a Target's properties take, by name. */
case class ParameterSet(names: Seq[String])
