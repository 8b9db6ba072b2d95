/*
 * Tests that need a node. The companion's BeforeAll starts StandInNode on the port of the URL in
 * JALSATRA_NODE_URL, and the tests register contracts and read states through it. They cover the
 * full program run, accounts kept both in files and on the ledger, state reporting, and
 * registrations the node must decline.
 */
import java.net.URL
import java.nio.file.{Files, Paths}

import com.icodici.jalsatra.node.{ItemState, StandInNode}
import cyvora.Account
import jalsatra._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

/** Jobs and network rules against the stand-in node at JALSATRA_NODE_URL, started here. */
class NetworkTest {

  /**
   * Passes only when the registration throws RegistrationException. The parameter is by-name, so
   * the call runs inside assertThrows.
   */
  private def declined(register: => Any): Unit = assertThrows(classOf[RegistrationException], () => register)

  @Test def programRunsBothScenariosTwice(): Unit = {
    // The second run checks that the program still succeeds over the files and ledger entries that
    // the first run left behind.
    CyvoRaTest.main(Array())
    CyvoRaTest.main(Array())
  }

  @Test def accountIsRegisteredThenLoadedAndRecreated(): Unit = {
    val party = Party("accounttest")
    // Deleting the saved account file makes the first call create and register a new account. The
    // second call is expected to reuse it, and recreate = true to make a different one.
    Files.deleteIfExists(Paths.get("main_EUR@accounttest.account.unic"))
    val created = party.account("main", "EUR")
    assertTrue(created.networkState.state.isApproved)
    assertEquals(created.hashId, party.account("main", "EUR").hashId)
    val recreated = party.account("main", "EUR", recreate = true)
    assertNotEquals(created.hashId, recreated.hashId)
    assertTrue(recreated.networkState.state.isApproved)
  }

  @Test def networkRegistersAndReportsStates(): Unit = {
    val uc = new UContract(Party("bank").privateKey)
    assertEquals(ItemState.UNDEFINED, uc.networkState.state)
    uc.seal()
    // Sealing alone leaves the id unknown to the node, which answers UNDEFINED for any id not on
    // its ledger.
    assertEquals(ItemState.UNDEFINED, Network.contractState(uc.hashId).state)
    Network.registerOrThrow(uc)
    assertEquals(ItemState.APPROVED, Network.contractState(uc.hashId).state)
    // The same contract sent again is declined, because its id is already on the ledger.
    declined(Network.registerOrThrow(uc))
  }

  @Test def networkDeclinesWhatTheRulesForbid(): Unit = {
    val (bank, a) = (Party("bank"), Party("A"))
    val account = Account("EUR", bank.privateKey)
    Network.registerOrThrow(account)
    val asset = account.createAsset(10, bank.privateKey).register[cyvora.Asset]()
    val (rest, part) = asset.extractAmount(4, bank.privateKey, a.publicKey)
    rest.register
    // a join needs the key of each part's owner
    declined(rest.join(part)(bank.privateKey).register(true))
    // an asset moved on can't be moved again from its old revision
    rest.transferTo(account, bank.privateKey).register
    declined(rest.transferTo(account, bank.privateKey).register(true))
    // a revision may change only the state fields that a permission names
    val revision = new Account(account.contract.createRevision(bank.privateKey))
    revision.state("currency_note") = "x"
    declined(revision.register(true))
  }
}

object NetworkTest {
  @BeforeAll def startNode(): Unit = StandInNode.start(new URL(sys.env("JALSATRA_NODE_URL")).getPort)
}
