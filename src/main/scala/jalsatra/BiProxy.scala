/*
 * Wraps a Binder so fields read as proxy(field) through getOrThrow, and, in the mutable subclass,
 * write as proxy(field) = value, returning the proxy.
 */
package jalsatra

import net.sergeych.tools.Binder

class BiProxy(binder: Binder) {
  def apply[T](field: String) = binder.getOrThrow[T](field)
}

object BiProxy {
  def apply(binder: Binder) = new BiProxy(binder)
}

class MutableBiProxy(binder: Binder) extends BiProxy(binder) {
  def update[T](field: String, value: T): BiProxy = {
    binder.set(field, value)
    this
  }
}

object MutableBiProxy {
  def apply(binder: Binder) = new MutableBiProxy(binder)
}
