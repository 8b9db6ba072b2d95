package cyvora

import com.icodici.crypto.{PrivateKey, PublicKey}
import com.icodici.jalsatra.contract.permissions.{ModifyDataPermission, RevokePermission, SplitJoinPermission}
import com.icodici.jalsatra.contract.{Contract, Reference, TransactionPack}
import com.icodici.jalsatra.Decimal
import net.sergeych.tools.Binder
import tools.Jalsatra
import jalsatra.UContract

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Asset contract.
 *
 * @param contract to init asset from (e.g. parsed from binary)
 */
class Asset(contract: Contract, val account: Account) extends UContract(contract) {

  // revoking item if asset moved to another account
  private var _oldAccount: Option[Account] = None

  // Every Asset built, including unsealed revisions, is added to the global set and never removed
  // here.
  Asset.all += this

  protected def this(contract: Contract, account: Account, oldAccount: Account) = {
    this(contract, account)
    _oldAccount = Some(oldAccount)
  }

  /**
   * Going through toString reads the amount whether it is stored as a String or as a numeric type.
   */
  def amount: BigDecimal = BigDecimal(state[AnyRef]("amount").toString)

  /**
   * Get account currency
   */
  lazy val currency: String = definition("currency")

  override def toString: String = {
    s"Asset($amount $currency [$optId])"
  }

  /**
   * Seal the asset and pack it with the referenced account contracts
   */
  override def packedTransaction: Array[Byte] = {
    // This seals again on every call. Both account contracts are packed so the "account" reference
    // can be checked.
    contract.seal()
    val tp = new TransactionPack(contract)
    tp.addReferencedItem(account.contract)
    _oldAccount.foreach(acc => tp.addReferencedItem(acc.contract))
    tp.pack
  }

  /**
   * makes new revision of asset token with new account. Asset must be sealed after with the owner's key.
   *
   * @param newAccount destination account
   * @param ownerKey private key of the owner.
   * @return new asset revision, not sealed
   */
  def transferTo(newAccount: Account, ownerKey: PrivateKey): Asset = {
    val asset = new Asset(contract.createRevision(ownerKey), newAccount, account)
    // This must equal the new account's origin to satisfy the reference condition. The owner may
    // change this field.
    asset.state("account_origin") = newAccount.origin.toBase64String()
    asset
  }

  /**
   * extract some amount to a new token. it will have the same origin, so could be joined back.
   *
   * @param amountToExtract amount to move to the new token
   * @param ownerKey        owner's private key to make the revision
   * @param forKey          new owner's public key.
   */
  def extractAmount(amountToExtract: BigDecimal, ownerKey: PrivateKey, forKey: PublicKey): (Asset, Asset) = {
    // Extracting the whole amount is allowed, since min_value is "0". For example, 10 from an
    // amount of 10 passes, but 0 or 10.5 throws.
    if (amountToExtract <= 0 || amountToExtract > amount) throw new IllegalArgumentException(s"can't extract $amountToExtract from $this")
    val c1 = contract.createRevision(ownerKey)
    val c2 = c1.splitValue("amount", new Decimal(amountToExtract.toString))
    c2.setOwnerKey(forKey)
    c2.seal()
    c1.seal()
    // Both parts stay bound to the same account, even though c2 has a new owner key.
    new Asset(c1, account) -> new Asset(c2, account)
  }

  /**
   * join this asset with others and produce new asset, valid. This asset and others should be sealed before
   * and will be sealed by the key
   *
   * @param parts to join this one with
   * @param keys to seal the result
   * @return new sealed asset, not registered
   */
  def join(parts: Asset*)(keys: PrivateKey*): Asset = {
    val result = contract.createRevision(keys: _*)
    // The parts are revoked so their amounts move into the result. For example, 5 joined with 2
    // and 3 gives 10.
    result.addRevokingItems(parts.map(_.contract): _*)
    result.getStateData.set("amount", amount + parts.map(_.amount).sum)
    result.seal()
    new Asset(result, account)
  }
}

object Asset {
  /**
   * Create asset with specified value for account using issuer key to sign.
   */
  def apply(value: BigDecimal, account: Account, issuerKey: PrivateKey): Asset = {

    val a = new Asset(new Contract(issuerKey), account)
    val d = a.mutableDefinition
    d("name") = "asset"
    d("currency") = account.currency

    a.state("amount") = value.toString

    val reference = new Reference(a.contract)
    reference.name = "account"
    // The conditions require an account of the right type and currency that is not blocked and
    // whose origin matches account_origin.
    reference.`type` = 2
    reference.setConditions(Binder.of("all_of", Seq(
      "ref.definition.data.type == " + Jalsatra.StringTools(Account.contractTypeCode).enquote,
      "ref.definition.data.currency == " + Jalsatra.StringTools(account.currency).enquote,
      "ref.state.data.blocked == false",
      "ref.definition.origin == this.state.data.account_origin"
    ).asJava
    ))

    a.contract.addReference(reference)

    // This satisfies the last reference condition for the initial account.
    a.state("account_origin") = account.origin.toBase64String()

    a.contract.addPermission(new ModifyDataPermission(a.roleLink("owner"), Binder.of("fields", Map { "account_origin" -> null }.asJava)))
    // Amounts split in steps of 0.00000001 and join only with assets of the same currency, name
    // and issuer.
    a.contract.addPermission(new SplitJoinPermission(a.roleLink("owner"), Binder.of(
      "field_name", "amount",
      "min_value", "0",
      "min_unit", "0.00000001",
      "join_match_fields", Seq("definition.data.currency", "definition.data.name", "definition.issuer").asJava
    )))

    a.contract.addPermission(new RevokePermission(a.roleLink("owner")))
    a.fullCheck()
  }

  val all = mutable.Set[Asset]()
}
