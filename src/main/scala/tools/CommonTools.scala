package tools

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import com.icodici.crypto.PBKDF2
import com.icodici.crypto.digest.Sha256

object CommonTools {

  /**
   * Closes the resource even when code throws.
   */
  def use[A <: AutoCloseable, B](resource: A)(code: A ⇒ B): B =
    try {
      code(resource)
    } finally {
      resource.close()
    }

  def deriveKey(password: String, salt: Array[Byte], rounds: Int = 10000, size: Int = 32): Seq[Byte] =
    // The caller gives each password its own salt; the same password and salt yield the same key.
    PBKDF2.derive(classOf[Sha256], password, salt, rounds, size)

  val format = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm z")
  def zonedDateTimeToString(zdt: ZonedDateTime): String = zdt format format

  implicit class CollectionTool[T](val seq: Seq[T]) {
    @inline def sample: T = {
      // Throws on an empty sequence, because nextInt needs a positive bound.
      seq(util.Random.nextInt(seq.length))
    }
  }
}
