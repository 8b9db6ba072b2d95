/*
 * Gives a named party a file-backed key pair and per-currency accounts. Each account loads from a
 * local file or, when loading fails for any reason, is built with the party's private key, saved,
 * then registered with the network.
 */
import java.nio.file.{Files, NoSuchFileException, Paths}

import com.icodici.crypto.{PrivateKey, PublicKey}
import cyvora._
import jalsatra.{Logging, Network}

import scala.util.{Failure, Success, Try}

case class Party(name: String) extends Logging {
  lazy val key = PersistentKey("party_" + name)

  lazy val publicKey: PublicKey = key.publicKey
  lazy val privateKey: PrivateKey = key.privateKey

  // Loads the account from its file, or creates, saves and registers a new one
  def account(accName: String, currency: String, recreate: Boolean = false): Account = {

    val path = Paths.get(s"${accName}_$currency@$name.account.unic")

    if (recreate)
      Files.deleteIfExists(path)

    Try(Account.loadFrom(path)) match {
      case Success(contract) =>
        contract
      case Failure(exception) =>
        // Only errors other than a missing file print a stack trace.
        if (!exception.isInstanceOf[NoSuchFileException])
          exception.printStackTrace()
        info("creating new account contract now")
        val acc = Account(currency, privateKey)
        acc.saveToFile(path)
        info(s"new account file created: $path, trying to register...")
        Network.registerOrThrow(acc)
        info(s"new account is registered: $name")
        acc
    }

  }

  override def toString = s"Party_$name"
}
