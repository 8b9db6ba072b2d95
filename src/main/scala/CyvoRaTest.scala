import cyvora._
import jalsatra._
import scala.util.{Failure, Try}

/**
 * Both scenarios run when the object starts, in order; fatal throws, so the first failed check
 * ends the run and testOverSpending may never start.
 */
object CyvoRaTest extends App with Logging {

  def testAccountTransfering(): Unit = {

    info("-- testing accounts and transfers --")

    // two main parties
    val bank = Party("bank")
    val partyA = Party("A")
    val partyB = Party("B")
    val partyC = Party("C")

    // a bank creates default accounts i.e. smart contracts linked to wallets
    val corrA = bank.account("corr_A", "EUR")
    val corrB = bank.account("corr_B", "EUR")
    val corrC = bank.account("corr_C", "USD")

    // in the beginning they are emtpy
    checkBalance(corrA, 0)
    checkBalance(corrB, 0)
    checkBalance(corrC, 0)

    ensure(!corrA.blocked)

    // let's create blocked account
    val blockedAccount = bank.account("corr_C", "USD", true).block(bank.privateKey)
    ensure(blockedAccount.blocked)
    info("OK: create blocked account")

    // add some Assets to a corr_a
    var asset = corrA.createAsset(10, bank.privateKey)
    asset.register
    ensure(asset.networkState.state.isApproved)
    info(s"OK: registered basic asset: $asset")

    // it should affect the account state, and we could check is as follows (with check going trough registry roles):

    // balance is updated:
    checkBalance(corrA, 10)
    checkBalance(corrB, 0)
    checkBalance(corrC, 0)
    info("OK: balance is updated properly")

    // also, the asset knows its amount, currency and account:
    ensure(asset.amount == 10)
    ensure(asset.currency == "EUR")
    ensure(asset.account == corrA)

    // split amount: 8 goes to partyA, the rest stays with the bank
    val (a1, a2) = asset.extractAmount(8, bank.privateKey, partyA.publicKey)
    // The first result is the remainder (10 - 8 = 2, still owned by the bank); the second holds
    // the extracted 8, now owned by partyA.
    ensure(a1.amount == 2)
    ensure(a2.amount == 8)
    ensure(a1.canPerformRole("owner", bank.publicKey))
    ensure(a2.canPerformRole("owner", partyA.publicKey))
    ensure(!a2.canPerformRole("owner", bank.publicKey))

    // now we need register new assets:
    a1.register
    info("OK: splitted amount is registered")
    // the second part is registered along with the first:
    ensure(a2.networkState.state.isApproved)
    info("OK: second part is already registered")
    // and parent asset should be deprecated: it is no more valid (all other assets are detached ):
    ensure(!asset.networkState.state.isApproved)
    info("OK: parent is no more registered")

    // balance is updated and consistent:
    checkBalance(corrA, 10)
    checkBalance(corrB, 0)
    checkBalance(corrC, 0)
    info("OK: balance is updated properly")

    // join back assetts:
    asset = a1.join(a2)(bank.privateKey, partyA.privateKey)
    // Joining needs both owners' keys, since a1 and a2 have different owners; the result, 2 + 8 =
    // 10, is owned by the bank.
    ensure(asset.amount == 10)
    ensure(asset.canPerformRole("owner", bank.publicKey))
    asset.register
    info("OK: assets joined and registered")
    ensure(!a2.networkState.state.isApproved)
    info("OK: old, joined asset is no more valid")

    // next, we try to transfer asset to the wrong account
    Try(asset.transferTo(corrC, bank.privateKey).register(true)) match {
      // corrC is a USD account and the asset is EUR; only a RegistrationException counts as
      // rejection, and success or any other exception is fatal.
      case Failure(e: RegistrationException) =>
        info("OK: transfering to wrong account was rejected: " + e)
      case _ => fatal("registration must fail!")
    }

    // transfer to blocked account: rejected too
    Try(asset.transferTo(blockedAccount, bank.privateKey).register(true)) match {
      case Failure(e: RegistrationException) =>
        info("OK: transfering to blocked account was rejected: " + e)
      case _ => fatal("registration must fail!")
    }

    // transfer to the correct account:
    asset = asset.transferTo(corrB, bank.privateKey).register
    println("OK: Asset registered to another good account: " + asset)

    // The whole asset moved, so corrA drops to 0 and corrB rises to 10.
    checkBalance(corrA, 0, doTrace = false)
    checkBalance(corrB, 10, doTrace = false)
    checkBalance(corrC, 0)

  }

  /**
   * cond is by-name, so it is evaluated inside ensure; false throws through fatal.
   */
  def ensure(cond: => Boolean, message: String = "condition failed") =
    if (!cond)
      fatal("ensure failed")

  /**
   * Returning Nothing lets this stand in any match branch or expression.
   */
  def fatal(message: String): Nothing = throw new RuntimeException("ERROR: " + message)

  def checkBalance(a: Account, expected: BigDecimal, doTrace: Boolean = false): Unit = {
    val saldo = a.recheckBalance(doTrace)
    if (saldo != expected)
      fatal(a + ": saldo is " + saldo + " while expected " + expected)
  }

  def testOverSpending(): Unit = {
    info("-- testing overspending and transfers --")

    // two main parties
    val bank = Party("bank")
    val partyA = Party("A")
    // a bank creates default accounts i.e. smart contracts linked to wallets
    val corrA = bank.account("corr_A", "EUR")

    // add some Assets to a corr_a
    var asset = corrA.createAsset(10, bank.privateKey)
    asset.register
    ensure(asset.networkState.state.isApproved)
    info(s"OK: registered basic asset: $asset")

    asset.hashId

    val (a1, a2) = asset.extractAmount(8, bank.privateKey, partyA.publicKey)
    ensure(a1.amount == 2)
    ensure(a2.amount == 8)

    // now let's try to issue more asset than we can:
    a1.state("amount") = 12

    // as far as signing algorithm is defined by the type of the key, not by asset, here all will go:
    a1.contract.seal

    // The local amount is now 12, above the 10 issued, so registration below must reject it.
    ensure(a1.amount == 12)
    // the registration should fail:
    Try(a1.register(true)) match {
      case Failure(e: RegistrationException) =>
        info("OK: overspending is rejected: " + e)
      case _ => fatal("registration must fail!")
    }

    // A rejected registration must leave the source asset approved.
    ensure(asset.networkState.state.isApproved)
    info("OK: source contract (before overspending) is still approved")
  }

  // main: -------------------------------------------
  testAccountTransfering()
  testOverSpending()

}
