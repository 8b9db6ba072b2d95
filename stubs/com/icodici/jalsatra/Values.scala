// Stand-in for the Jalsatra contract library's ids, decimals and item states, written from this
// project's calls.
package com.icodici.jalsatra

import java.security.MessageDigest
import java.time.ZonedDateTime

import net.sergeych.utils.Base64

/** The SHA-256 digest of a sealed binary. */
class HashId(val digest: Array[Byte]) {
  def toBase64String(): String = Base64.encodeString(digest)

  override def equals(other: Any): Boolean = other match {
    case h: HashId => java.util.Arrays.equals(digest, h.digest)
    case _ => false
  }

  override def hashCode: Int = java.util.Arrays.hashCode(digest)

  override def toString: String = toBase64String()
}

object HashId {
  def of(data: Array[Byte]) = new HashId(MessageDigest.getInstance("SHA-256").digest(data))

  def withDigest(base64: String) = new HashId(Base64.decodeCompactString(base64))
}

class Decimal(value: String) extends java.math.BigDecimal(value)

package node {

  object ItemState extends Enumeration {
    class State extends Val {
      def isApproved: Boolean = this == APPROVED
    }

    val UNDEFINED, PENDING, APPROVED, DECLINED, REVOKED = new State

    def byName(name: String): State = withName(name).asInstanceOf[State]
  }

  case class ItemResult(state: ItemState.State, haveCopy: Boolean, createdAt: ZonedDateTime, expiresAt: ZonedDateTime)
}
