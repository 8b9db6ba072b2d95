/*
 * Adds implicit helpers that decode compact Base64 strings, wrap strings in double quotes, encode
 * byte arrays as Base64, and turn strings into HashId values through withDigest.
 */
package tools

import com.icodici.jalsatra.HashId
import net.sergeych.utils.Base64

object Jalsatra {

  implicit class StringTools(val s: String) {
    @inline def decodeBase64: Array[Byte] = Base64.decodeCompactString(s)
    def enquote = s"${'"'}$s${'"'}"
  }

  implicit class ByteArrayTools(val data: Array[Byte]) {
    @inline def toBase64: String = Base64.encodeString(data)
  }

  implicit def string2hashId(stringHashId: String): HashId = HashId.withDigest(stringHashId)

}
