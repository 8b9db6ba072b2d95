/*
 * Gives mixing classes console logging filtered by level, with the threshold taken from a shared
 * global default.
 */
package jalsatra

import jalsatra.Logging.Level.Level

trait Logging {

  /**
   * Read once when the object is built, so later changes to globalLevel leave existing loggers
   * unchanged.
   */
  val minLogLevel: Level = Logging.globalLevel

  /**
   * Levels compare in declaration order, Debug below Error; the by-name text is never built when
   * filtered out.
   */
  def log(text: => String, level: Level = Logging.Level.Debug) = {
    if (level >= minLogLevel)
      println(text)
  }

  def debug(text: => String) = log(text, Logging.Level.Debug)
  def info(text: => String) = log(text, Logging.Level.Info)
  def error(text: => String) = log(text, Logging.Level.Error)
}

object Logging {
  object Level extends Enumeration {
    type Level = Value
    val Debug, Info, Warning, Error = Value
  }

  var globalLevel = Level.Info

}
