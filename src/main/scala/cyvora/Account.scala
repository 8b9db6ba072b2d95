package cyvora

import com.icodici.crypto.PrivateKey
import com.icodici.jalsatra.HashId
import com.icodici.jalsatra.contract.permissions.{ModifyDataPermission, RevokePermission}
import com.icodici.jalsatra.contract.Contract
import net.sergeych.tools.Binder
import jalsatra.{Logging, UContract}

import java.nio.file.{Files, Path}
import scala.collection.JavaConverters._
import scala.collection.mutable

class Account(uc: Contract) extends UContract(uc) with Logging {

  /**
   * Create a blocked revision of this account signed with the keys and register it
   */
  def block(keys: PrivateKey*): Account = {
    val acc = new Account(contract.createRevision(keys: _*))
    // The owner's data permission lets only "blocked" change, so this revision changes nothing
    // else. It must be sealed before it is registered.
    acc.state("blocked") = true
    acc.seal
    acc.register()
  }

  /**
   * Get account currency
   */
  lazy val currency: String = definition("currency")

  /**
   * Get account type
   */
  lazy val typeCode: String = definition("type")

  /**
   * Check if account is blocked.
   */
  def blocked: Boolean = state("blocked")

  /**
   * Create asset contract instance for that account
   */
  def createAsset(value: BigDecimal, issuerKey: PrivateKey): Asset = {
    Asset(value, this, issuerKey)
  }

  override def toString = {
    s"Account($typeCode:$currency)"
  }

  /**
   * Calculate account balance from the known sealed assets of this account that are approved in Jalsatra.
   * This method could take a lot of time to execute as it checks the network state of every asset.
   *
   * @param showDebug to output calculation log
   * @return calculated balance
   */
  def recheckBalance(showDebug: Boolean = false): BigDecimal = {

    def trace(s: => String): Unit = if (showDebug) info(s)

    trace(s"---------------- starting balance count --------------------")
    // Asset.all can hold several Asset objects for the same contract, so each hashId is counted
    // once.
    val counted = mutable.Set[HashId]()
    var total: BigDecimal = BigDecimal(0)
    // Only assets that have been sealed and belong to this account are considered.
    for (a <- Asset.all.filter(asset => asset.contract.getLastSealedBinary(false) != null && asset.account == this)) {
      // The counted check runs first, so the network is not queried again for a hashId already
      // added.
      if (!counted(a.hashId) && a.networkState.state.isApproved) {
        counted(a.hashId) = true
        trace { s"   + $a" }
        total += a.amount
      }
    }
    trace(s"---------------------------------------------- balance: $total")

    total
  }
}

object Account extends Logging {

  /**
   * Account contract type code used by jalsatra smart contract to verify that the contract is actually an account
   * which is assumed by its interface
   */
  val contractTypeCode = "ALPHAMVP_ACCOUNT_CONTRACT"

  /**
   * Create new account contract for specified currency code.
   *
   * @param currency code (or other sort of)
   * @param owner    account owner that will have all permissions on it
   * @return new account contract
   */
  def apply(currency: String, owner: PrivateKey): Account = {
    val acc = new Account(new Contract(owner))

    val d = acc.mutableDefinition
    d("currency") = currency
    d("type") = contractTypeCode

    // Asset references require "ref.state.data.blocked == false", so a new account starts
    // unblocked.
    acc.state("blocked") = false

    // The owner may modify only the "blocked" state field.
    acc.contract.addPermission(new ModifyDataPermission(acc.roleLink("owner"), Binder.of("fields", Map { "blocked" -> null }.asJava)))
    acc.contract.addPermission(new RevokePermission(acc.roleLink("owner")))

    acc

  }

  /**
   * Load existing account contract from file. Throw IllegalArgumentException if account type is invalid
   * @param filePath contract file
   * @return loaded account contract
   */
  def loadFrom(filePath: Path): Account = {
    val packed = Files.readAllBytes(filePath)
    val acc = new Account(new Contract(packed))
    // A contract of any other type code is rejected here rather than used as an account.
    if (acc.typeCode != contractTypeCode)
      throw new IllegalArgumentException(s"file contains invalid contract type: ${acc.typeCode}")
    debug(s"contract loaded: $filePath")
    acc
  }

}
