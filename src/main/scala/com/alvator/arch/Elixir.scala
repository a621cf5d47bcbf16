package com.alvator.arch

import java.util.concurrent.ConcurrentHashMap

import scala.reflect.ClassTag

/** The process registry: one instance per class, or null when none is registered. */
object Elixir {
  private val registry = new ConcurrentHashMap[Class[_], AnyRef]

  def register[T <: AnyRef](cls: Class[T], instance: T): Unit = registry.put(cls, instance)

  def get[T](cls: Class[T]): T = registry.get(cls).asInstanceOf[T]

  def get[T](implicit tag: ClassTag[T]): T = get(tag.runtimeClass.asInstanceOf[Class[T]])
}
