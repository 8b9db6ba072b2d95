// Stand-in for the Jalsatra contract library's keys, written from this project's calls: RSA keys
// and PBKDF2 through the JDK.
package com.icodici.crypto

import java.security.{KeyFactory, KeyPairGenerator, Signature}
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.{PKCS8EncodedKeySpec, RSAPublicKeySpec, X509EncodedKeySpec}
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

abstract class AbstractKey {
  def getPublicKey: PublicKey
}

class PublicKey(key: java.security.PublicKey) extends AbstractKey {
  def this(packed: Array[Byte]) = this(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(packed)))

  def pack: Array[Byte] = key.getEncoded

  def getPublicKey: PublicKey = this

  def verify(data: Array[Byte], signature: Array[Byte]): Boolean = {
    val s = Signature.getInstance("SHA256withRSA")
    s.initVerify(key)
    s.update(data)
    s.verify(signature)
  }

  override def equals(other: Any): Boolean = other match {
    case k: PublicKey => java.util.Arrays.equals(pack, k.pack)
    case _ => false
  }

  override def hashCode: Int = java.util.Arrays.hashCode(pack)
}

class PrivateKey private (key: RSAPrivateCrtKey) extends AbstractKey {
  def this(bits: Int) = this({
    val generator = KeyPairGenerator.getInstance("RSA")
    generator.initialize(bits)
    generator.generateKeyPair().getPrivate.asInstanceOf[RSAPrivateCrtKey]
  })

  /** Reads what pack wrote; anything else throws. */
  def this(packed: Array[Byte]) =
    this(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(packed)).asInstanceOf[RSAPrivateCrtKey])

  val getPublicKey: PublicKey =
    new PublicKey(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus, key.getPublicExponent)))

  def pack: Array[Byte] = key.getEncoded

  def sign(data: Array[Byte]): Array[Byte] = {
    val s = Signature.getInstance("SHA256withRSA")
    s.initSign(key)
    s.update(data)
    s.sign()
  }
}

object PBKDF2 {
  /** PBKDF2-HMAC-SHA256; size is in bytes. */
  def derive(digest: Class[_], password: String, salt: Array[Byte], rounds: Int, size: Int): Array[Byte] =
    // The digest argument is ignored in this stub, which always derives with HMAC-SHA256, unlike
    // the library, which derives with the digest class it is given.
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      .generateSecret(new PBEKeySpec(password.toCharArray, salt, rounds, size * 8)).getEncoded
}

package digest {
  class Sha256
}
