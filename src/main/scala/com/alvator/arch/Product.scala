package com.alvator.arch

/** The product this server runs as, registered at the start once its name is verified. */
case class Product(name: String, majorVersion: Int)
