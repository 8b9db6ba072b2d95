// Stand-in for the Jalsatra contract library's Binder and Base64, written from this project's calls.
package net.sergeych

package tools {

  /** A string-keyed map. */
  class Binder extends java.util.HashMap[String, AnyRef] {
    def set(key: String, value: Any): Unit = put(key, value.asInstanceOf[AnyRef])

    def getOrThrow[T](key: String): T =
      if (containsKey(key)) get(key).asInstanceOf[T]
      else throw new IllegalArgumentException(s"missing field: $key")
  }

  object Binder {
    def of(keysAndValues: Any*): Binder = {
      val b = new Binder
      keysAndValues.grouped(2).foreach(kv => b.set(kv.head.toString, kv(1)))
      b
    }
  }
}

package utils {
  object Base64 {
    def encodeString(data: Array[Byte]): String = java.util.Base64.getEncoder.encodeToString(data)

    def decodeCompactString(s: String): Array[Byte] = java.util.Base64.getDecoder.decode(s)
  }
}
