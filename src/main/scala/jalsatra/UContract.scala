/*
 * Wraps a Contract so it can be sealed, checked, saved to disk and registered on the network.
 * State and definition data are exposed through lazily created proxies. Sealing produces the
 * binary that saving, the optional id and the network state lookup all rely on. Registration first
 * runs a full check on a copy unpacked from the packed transaction, unless told to skip it. Role
 * links are cached per role name for the life of the wrapper.
 */
package jalsatra

import java.nio.file.{Files, Path}
import java.nio.file.StandardOpenOption._
import java.time.{Duration, ZonedDateTime}

import com.icodici.crypto.{AbstractKey, PrivateKey, PublicKey}
import com.icodici.jalsatra.HashId
import com.icodici.jalsatra.contract.{Contract, TransactionPack}
import com.icodici.jalsatra.contract.roles.RoleLink
import com.icodici.jalsatra.node.{ItemResult, ItemState}

import scala.collection.JavaConverters._

class UContract(val contract: Contract) {

  // Data accessors
  lazy val definition = BiProxy(contract.getDefinition.getData)
  lazy val mutableDefinition = MutableBiProxy(contract.getDefinition.getData)
  lazy val state = MutableBiProxy(contract.getStateData)

  // Topology
  def owner_keys = contract.getOwner.getKeys.asScala.toSet

  def addSubcontract(child: UContract) = contract.addNewItems(child.contract)

  // Generic manipulations
  /**
   * Last sealed binary of a contract, sealing it first if needed.
   */
  def seal() = contract.getLastSealedBinary(true)
  /**
   * Seals the contract again and returns the newly created binary.
   * @return new sealed binary
   */
  def reSeal() = contract.seal
  def packedTransaction = contract.getPackedTransaction
  def hashId = contract.getId(true)
  /**
   * Passing false only reads any existing binary, so an unsealed contract yields None instead of
   * being sealed here.
   */
  def optId = {
    if(contract.getLastSealedBinary(false) != null)
      Some(hashId)
    else
      None
  }

  case class Estimation(cost: Int, isTestnetCompatible: Boolean)

  def expiresAt = contract.getExpiresAt
  def expiresAt_=(t: ZonedDateTime) = contract.setExpiresAt(t)

  /**
   * A missing or null field gives None; the cast is unchecked, so a wrong T fails only where the
   * value is used.
   */
  def apply[T](fieldName: String): Option[T] = Option(contract.getStateData.get(fieldName).asInstanceOf[T])

  def check() = contract.check()
  def origin = contract.getOrigin
  def sealAndCheck(): Boolean = {
    contract.seal
    contract.check()
  }

  def saveToFile(path: Path) = {
    // Seals first if needed, then replaces any existing file content entirely.
    Files.write(path, seal(), WRITE, CREATE, TRUNCATE_EXISTING)
  }

  def doFullCheck(): Boolean = {
    // Checks a contract rebuilt from the packed transaction rather than this object, and traces
    // its errors on failure.
    val tp = TransactionPack.unpack(packedTransaction)
    val c = tp.getContract
    if (!c.check()) {
      c.traceErrors
      false
    } else
      true
  }

  def fullCheck[T <% UContract](): T = {
    if (!doFullCheck())
      throw new CheckException(s"the contract ${ toString() } failed the check")
    this.asInstanceOf[T]
  }

  /**
   * Unless skipped, a failed local check throws before anything is sent; any result that is not
   * approved throws.
   */
  def register[T <% UContract](skipLocalCheck: Boolean = false): T = {
    if (!skipLocalCheck)
      this.fullCheck[T]()

    val result = Network.randomClient.registerSingle(this)
    if (result.state.isApproved)
      this.asInstanceOf[T]
    else
      throw new RegistrationException(result)
  }

  def register[T <% UContract]: T = register[T](false)

  private val links = scala.collection.mutable.Map[String, RoleLink]()
  def roleLink(existingRoleName: String) =
    // The first call creates the link and later calls reuse it, e.g. "owner" becomes "@owner".
    links.getOrElseUpdate(existingRoleName, contract.getRole(existingRoleName).linkAs(s"@${ existingRoleName }"))

  /**
   * An unsealed contract reports UNDEFINED without querying the network.
   */
  def networkState() = if (contract.getLastSealedBinary(false) != null)
      Network.contractState(contract.getId)
    else
      new ItemResult(ItemState.UNDEFINED, false, null, null)

  def canPerformRole(roleName: String, keys: AbstractKey*) = {
    contract.getRole(roleName).isAllowedFor(keys.asJava, null)
  }

  def this(creatorKey: PrivateKey, expiresIn: Duration = Duration.ofDays(5)) = {
    this(new Contract(creatorKey))
    // With the default duration, expiry is set to five days from now.
    contract.setExpiresAt(ZonedDateTime.now().plus(expiresIn))
  }
}

object UContract {

  def load(packed: Array[Byte]) = new UContract(Contract.fromPackedTransaction(packed))

  /**
   * Lets a UContract be passed wherever a HashId is expected.
   */
  implicit def ucontract2hashId(uc:UContract):HashId = uc.hashId
}
