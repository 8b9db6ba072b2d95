/*
 * Keeps a private key in name.private.unikey, creating and saving a 2048-bit key when reading
 * fails.
 */
import java.nio.file.{Files, Paths}

import com.icodici.crypto.{PrivateKey, PublicKey}
import jalsatra.Logging

import scala.util.{Success, Try}

case class PersistentKey(name: String) extends Logging {
  // Loads the key from its file, or generates and stores a new one
  lazy val privateKey = {

    val keyFileName = Paths.get(s"${name}.private.unikey")
    debug(s"Loading private key from $keyFileName")

    Try(new PrivateKey(Files.readAllBytes(keyFileName))) match {
      case Success(key) => key
      // Any failure, including a corrupt file, overwrites the file with a new key.
      case failure =>
        if (failure.isFailure)
          log("Filed to load key: " + failure)

        log("generating new client key pair")
        val k = new PrivateKey(2048)
        Files.write(keyFileName, k.pack)
        log(s"new private key ahs been written to $keyFileName")
        k
    }
  }

  /**
   * As a strict val, this loads or generates the private key at construction.
   */
  val publicKey: PublicKey = privateKey.getPublicKey
}
