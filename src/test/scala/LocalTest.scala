/*
 * JUnit tests that run without a node. They check that party keys persist in files, and that
 * contracts survive saving to files and packing. They also cover local contract checks and role
 * queries, and the issuing, splitting, joining and moving of assets. The last tests cover the
 * helpers for resources, key derivation, dates, Base64, timing, logging and Binder access. Every
 * test signs with the two keys held in the companion object.
 */
import java.io.{ByteArrayOutputStream, Closeable}
import java.nio.file.{Files, Paths}
import java.time.{Duration, ZoneOffset, ZonedDateTime}

import com.icodici.crypto.PrivateKey
import com.icodici.jalsatra.HashId
import cyvora.{Account, Asset}
import jalsatra._
import net.sergeych.tools.Binder
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import tools.CommonTools._
import tools.Jalsatra._

/** Jobs that need no network: keys, files, local checks, tools. */
class LocalTest {
  import LocalTest._

  /**
   * Deleting the file first makes Party create a new key and write it. PersistentKey is then
   * expected to read the same key back. Once the file holds bytes that are not a key, it is
   * expected to make a different key and write that over the file.
   */
  @Test def partyKeyIsWrittenReusedAndReplacedWhenUnreadable(): Unit = {
    val file = Paths.get("party_keytest.private.unikey")
    Files.deleteIfExists(file)
    val first = Party("keytest").publicKey
    assertTrue(Files.exists(file))
    assertEquals(first, PersistentKey("party_keytest").publicKey)
    Files.write(file, "not a key".getBytes)
    val fresh = PersistentKey("party_keytest").publicKey
    assertNotEquals(first, fresh)
    assertEquals(fresh, new PrivateKey(Files.readAllBytes(file)).getPublicKey)
  }

  @Test def contractsGoToFilesAndPacksAndComeBack(): Unit = {
    val account = Account("EUR", key)
    val path = Paths.get("filetest.account.unic")
    account.saveToFile(path)
    val loaded = Account.loadFrom(path)
    assertEquals(account.hashId, loaded.hashId)
    assertEquals("EUR", loaded.currency)
    // The Asset is saved over the account's file, so loading it as an Account is expected to
    // throw: loadFrom must reject a contract of the other kind.
    Asset(1, account, key).saveToFile(path)
    assertThrows(classOf[IllegalArgumentException], () => Account.loadFrom(path))
    // A packed transaction is expected to load back into a contract with the same id as the one it
    // was made from.
    assertEquals(account.hashId, UContract.load(account.packedTransaction).hashId)
  }

  @Test def contractIsCheckedAndInspectedLocally(): Unit = {
    // An unsealed contract has no id and fails check. sealAndCheck is expected to seal it, after
    // which optId holds hashId.
    val uc = new UContract(key, Duration.ofDays(2))
    assertEquals(None, uc.optId)
    assertFalse(uc.check())
    assertTrue(uc.sealAndCheck())
    assertEquals(Some(uc.hashId), uc.optId)
    // Two days are asked for, but a few milliseconds pass before now() is read. So 48 hours minus
    // those milliseconds truncates to 47 in toHours, and 47 is the bound.
    assertTrue(Duration.between(ZonedDateTime.now(), uc.expiresAt).toHours >= 47)
    assertEquals(Set(key.getPublicKey), uc.owner_keys)
    assertTrue(uc.canPerformRole("owner", key))
    assertFalse(uc.canPerformRole("owner", other))
    // assertSame expects roleLink to hand back the very same object for the same name on every
    // call.
    assertSame(uc.roleLink("owner"), uc.roleLink("owner"))
    assertEquals(None, uc[String]("missing"))
    // state is updated like a map; after the write, the typed lookup of "note" gives Some.
    uc.state("note") = "x"
    assertEquals(Some("x"), uc[String]("note"))
    val child = new UContract(key)
    uc.addSubcontract(child)
    assertTrue(uc.doFullCheck())
    // a revision may change only the fields that a permission of its parent names
    val revision = new UContract(uc.contract.createRevision(key))
    revision.state("note") = "y"
    assertThrows(classOf[CheckException], () => revision.fullCheck[UContract]())
  }

  @Test def assetsAreIssuedSplitJoinedAndTransferredLocally(): Unit = {
    val eur = Account("EUR", key)
    val asset = Asset(10, eur, key)
    assertEquals(BigDecimal(10), asset.amount)
    // Both an amount of 0 and one above the 10 held are expected to be rejected. Extracting all 10
    // leaves a rest of 0, which must still pass fullCheck.
    assertThrows(classOf[IllegalArgumentException], () => asset.extractAmount(0, key, other.getPublicKey))
    assertThrows(classOf[IllegalArgumentException], () => asset.extractAmount(11, key, other.getPublicKey))
    val (rest, part) = asset.extractAmount(10, key, other.getPublicKey)
    assertEquals((BigDecimal(0), BigDecimal(10)), (rest.amount, part.amount))
    assertTrue(part.canPerformRole("owner", other))
    rest.fullCheck[Asset]()
    // The join is given both keys, since rest is owned by key and part by other.
    val joined = rest.join(part)(key, other)
    assertEquals(BigDecimal(10), joined.amount)
    joined.fullCheck[Asset]()
    // Moving the asset to an account in another currency is expected to fail the full check.
    assertThrows(classOf[CheckException], () => joined.transferTo(Account("USD", key), key).fullCheck[Asset]())
  }

  @Test def toolsWork(): Unit = {
    var closed = false
    val resource = new Closeable { def close(): Unit = closed = true }
    // use must close the resource even when its body throws, and must let the exception pass
    // through.
    assertThrows(classOf[IllegalStateException], () => use(resource)(_ => throw new IllegalStateException))
    assertTrue(closed)
    val salt = "salt-a".getBytes
    // With no round count, deriveKey is expected to give 32 bytes. With equal password, salt and
    // rounds it must repeat, and changing the password or the salt must change the result.
    assertEquals(32, deriveKey("secret", salt).length)
    assertEquals(deriveKey("secret", salt, 1000), deriveKey("secret", salt, 1000))
    assertNotEquals(deriveKey("secret", salt, 1000), deriveKey("other", salt, 1000))
    assertNotEquals(deriveKey("secret", salt, 1000), deriveKey("secret", "salt-b".getBytes, 1000))
    // The expected text is day-month-year, then hours and minutes on a 24-hour clock, then the
    // zone id.
    assertEquals("05-03-2024 14:07 Z", zonedDateTimeToString(ZonedDateTime.of(2024, 3, 5, 14, 7, 0, 0, ZoneOffset.UTC)))
    assertTrue(Seq(1, 2, 3).contains(Seq(1, 2, 3).sample))
    val bytes = Array[Byte](1, 2, -3)
    assertArrayEquals(bytes, bytes.toBase64.decodeBase64)
    assertEquals("\"a\"", "a".enquote)
    // A String is assigned to a HashId, so an implicit conversion from Base64 text is in scope
    // from the imports. The digest must survive the round trip.
    val id: HashId = new UContract(key).hashId.toBase64String()
    assertArrayEquals(id.digest, id.toBase64String().decodeBase64)
  }

  @Test def stopwatchPrintsSecondsAndGivesTheResult(): Unit = {
    val out = new ByteArrayOutputStream
    assertEquals(42, Console.withOut(out)(Stopwatch("work") { Thread.sleep(20); 42 }))
    // The line is the label, a colon, and the seconds to three decimals followed by a double
    // quote. A 20 ms sleep must print 0.0 and two more digits, which covers 0.020 to 0.099.
    assertTrue(out.toString.matches("work: 0\\.0\\d\\d\"\\s*"), out.toString)
    assertTrue(Stopwatch.measure(Thread.sleep(20)) >= 20)
  }

  @Test def loggingSkipsLowerLevelsAndFieldsMustExist(): Unit = {
    val out = new ByteArrayOutputStream
    Console.withOut(out) {
      // A plain Logging instance is expected to drop debug and to print info and error to
      // Console.out, which withOut captures here.
      val logger = new Logging {}
      logger.debug("hidden")
      logger.info("shown")
      logger.error("alarm")
    }
    assertEquals("shown\nalarm\n", out.toString)
    val binder = Binder.of("a", 1)
    // BiProxy reads a typed field and throws IllegalArgumentException on a missing one.
    // MutableBiProxy writes through to the same Binder.
    assertEquals(1, BiProxy(binder)[Int]("a"))
    assertThrows(classOf[IllegalArgumentException], () => BiProxy(binder)[Int]("b"))
    MutableBiProxy(binder)("b") = "x"
    assertEquals("x", binder.get("b"))
  }
}

object LocalTest {
  /**
   * lazy, so the slow 2048-bit generation runs only when a test first uses a key, and then once
   * per JVM.
   */
  lazy val key = new PrivateKey(2048)
  lazy val other = new PrivateKey(2048)
}
