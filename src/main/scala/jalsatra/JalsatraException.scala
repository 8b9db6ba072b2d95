/*
 * Exception type for this package, with or without a cause.
 */
package jalsatra

class JalsatraException(message: String, cause: Throwable)
  extends Exception(message, cause) {

  def this(message: String) = this(message, null)
}
