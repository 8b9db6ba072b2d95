// Stand-in for the Jalsatra contract library's contracts, written from this project's calls: a
// contract is a definition and a state (Binders), sealed as a binary signed by its keys; check()
// holds the rules that the ledger's scenarios rest on.
package com.icodici.jalsatra.contract

import java.io._
import java.time.ZonedDateTime
import java.util.{ArrayList => JList}

import com.icodici.crypto.{PrivateKey, PublicKey}
import com.icodici.jalsatra.contract.roles.{Role, RoleLink}
import com.icodici.jalsatra.{Decimal, HashId}
import net.sergeych.tools.Binder
import net.sergeych.utils.Base64

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Try

/** A deterministic binary form of Binders, lists, strings, booleans, byte arrays and numbers. */
private[jalsatra] object Packer {
  def pack(value: Any): Array[Byte] = {
    val bytes = new ByteArrayOutputStream
    write(new DataOutputStream(bytes), value)
    bytes.toByteArray
  }

  def unpack(data: Array[Byte]): AnyRef = read(new DataInputStream(new ByteArrayInputStream(data)))

  private def write(out: DataOutputStream, value: Any): Unit = value match {
    case null => out.writeByte(0)
    case s: String => out.writeByte(1); out.writeUTF(s)
    case b: java.lang.Boolean => out.writeByte(2); out.writeBoolean(b)
    case a: Array[Byte] => out.writeByte(3); out.writeInt(a.length); out.write(a)
    case m: java.util.Map[_, _] =>
      out.writeByte(4); out.writeInt(m.size)
      new java.util.TreeMap[String, Any](m.asInstanceOf[java.util.Map[String, Any]]).asScala.foreach { case (k, v) =>
        out.writeUTF(k); write(out, v)
      }
    case l: java.util.Collection[_] => out.writeByte(5); out.writeInt(l.size); l.asScala.foreach(write(out, _))
    case number => out.writeByte(6); out.writeUTF(number.toString)
  }

  private def read(in: DataInputStream): AnyRef = in.readByte match {
    case 0 => null
    case 1 => in.readUTF
    case 2 => Boolean.box(in.readBoolean)
    case 3 => val a = new Array[Byte](in.readInt); in.readFully(a); a
    case 4 => val b = new Binder; for (_ <- 1 to in.readInt) b.put(in.readUTF, read(in)); b
    case 5 => val l = new JList[AnyRef]; for (_ <- 1 to in.readInt) l.add(read(in)); l
    case 6 => new Decimal(in.readUTF)
  }
}

class Definition(binder: Binder) {
  def getData: Binder = binder.get("data").asInstanceOf[Binder]
}

class Contract private (private[jalsatra] val content: Binder, private var sealedBinary: Array[Byte]) {
  private[jalsatra] val definition = content.get("definition").asInstanceOf[Binder]
  private[jalsatra] val state = content.get("state").asInstanceOf[Binder]
  private val keys = mutable.LinkedHashSet[PrivateKey]()
  private[jalsatra] val revoking = mutable.ArrayBuffer[Contract]()
  private[jalsatra] val newItems = mutable.ArrayBuffer[Contract]()
  /** The contracts referenced by the pack this contract came in. */
  private[jalsatra] var referenced: Seq[Contract] = Nil
  private var sealedData = if (sealedBinary == null) null else data
  val errors = mutable.ArrayBuffer[String]()

  /** A new contract whose issuer and owner are the key; it is sealed with that key. */
  def this(key: PrivateKey) = {
    this(Binder.of(
      "definition", Binder.of("data", new Binder, "issuer", key.getPublicKey.pack, "permissions", new JList, "references", new JList),
      "state", Binder.of("data", new Binder, "owner", key.getPublicKey.pack, "created_at", Contract.now())), null)
    keys += key
  }

  def this(binary: Array[Byte]) = this(Contract.contentOf(binary), binary)

  private def data = Packer.pack(Binder.of("definition", definition, "state", state))

  def getDefinition = new Definition(definition)

  def getStateData: Binder = state.get("data").asInstanceOf[Binder]

  def getRole(name: String): Role = {
    val key = name match {
      case "owner" => state.get("owner")
      case "issuer" => definition.get("issuer")
      case _ => null
    }
    new Role(name, Option(key).map(k => new PublicKey(k.asInstanceOf[Array[Byte]])).toSet)
  }

  def getOwner: Role = getRole("owner")

  def setOwnerKey(key: com.icodici.crypto.AbstractKey): Unit = state.set("owner", key.getPublicKey.pack)

  def getExpiresAt: ZonedDateTime = Option(state.get("expires_at")).map(t => ZonedDateTime.parse(t.toString)).orNull

  def setExpiresAt(at: ZonedDateTime): Unit = state.set("expires_at", at.toString)

  def addPermission(permission: permissions.Permission): Unit =
    definition.get("permissions").asInstanceOf[JList[Binder]].add(permission.toBinder)

  def addReference(reference: Reference): Unit = definition.get("references").asInstanceOf[JList[Binder]]
    .add(Binder.of("name", reference.name, "type", reference.`type`, "conditions", reference.conditions))

  def addNewItems(items: Contract*): Unit = newItems ++= items

  def addRevokingItems(items: Contract*): Unit = revoking ++= items

  private def parentId = Option(state.get("parent")).map(p => new HashId(p.asInstanceOf[Array[Byte]]))

  def getOrigin: HashId = Option(state.get("origin")).map(o => new HashId(o.asInstanceOf[Array[Byte]])).getOrElse(getId(true))

  /** The next revision: same definition, state copied, revoking this one, sealed with the keys. */
  def createRevision(keys: PrivateKey*): Contract = {
    val revision = new Contract(Packer.unpack(data).asInstanceOf[Binder], null)
    revision.state.set("parent", getId(true).digest)
    revision.state.set("origin", getOrigin.digest)
    revision.state.set("created_at", Contract.now())
    revision.keys ++= keys
    revision.revoking += this
    revision
  }

  /** A sibling revision of the same parent that holds the value, which is taken off this one. */
  def splitValue(field: String, value: Decimal): Contract = {
    val part = revoking.find(c => parentId.contains(c.getId)).get.createRevision(keys.toSeq: _*)
    part.getStateData.set(field, value)
    getStateData.set(field, new Decimal(new java.math.BigDecimal(getStateData.get(field).toString).subtract(value).toString))
    newItems += part
    part
  }

  def seal(): Array[Byte] = {
    val content = Packer.pack(Binder.of("definition", definition, "state", state,
      "revoking", revoking.map(_.getId(true).digest).asJava, "new_items", newItems.map(_.getId(true).digest).asJava))
    val signatures = keys.toSeq.map(k => Binder.of("key", k.getPublicKey.pack, "signature", k.sign(content)))
    sealedBinary = Packer.pack(Binder.of("content", content, "signatures", signatures.asJava))
    sealedData = data
    sealedBinary
  }

  /** With sealAsNeeded, seals first when never sealed or changed since. */
  def getLastSealedBinary(sealAsNeeded: Boolean): Array[Byte] = {
    if (sealAsNeeded && (sealedBinary == null || !java.util.Arrays.equals(sealedData, data)))
      seal()
    sealedBinary
  }

  def getId(sealAsNeeded: Boolean): HashId = Option(getLastSealedBinary(sealAsNeeded)).map(HashId.of).orNull

  def getId: HashId = getId(false)

  def getPackedTransaction: Array[Byte] = new TransactionPack(this).pack

  /** Each signature of the sealed content: its key, and whether it verifies. */
  private def signatures: Seq[(PublicKey, Boolean)] = Option(sealedBinary).toSeq.flatMap { b =>
    val parts = Packer.unpack(b).asInstanceOf[Binder]
    val content = parts.get("content").asInstanceOf[Array[Byte]]
    parts.get("signatures").asInstanceOf[JList[Binder]].asScala.map { s =>
      val key = new PublicKey(s.get("key").asInstanceOf[Array[Byte]])
      key -> Try(key.verify(content, s.get("signature").asInstanceOf[Array[Byte]])).getOrElse(false)
    }
  }

  private def field(path: String): Any = path match {
    case "definition.origin" => getOrigin.toBase64String()
    case "definition.issuer" => Base64.encodeString(definition.get("issuer").asInstanceOf[Array[Byte]])
    case p if p.startsWith("definition.data.") => getDefinition.getData.get(p.stripPrefix("definition.data."))
    case p if p.startsWith("state.data.") => getStateData.get(p.stripPrefix("state.data."))
    case _ => null
  }

  private def holds(condition: String, ref: Contract): Boolean = {
    def operand(s: String): Any = s.trim match {
      case "true" => true
      case "false" => false
      case q if q.startsWith("\"") => q.substring(1, q.length - 1)
      case p if p.startsWith("ref.") => ref.field(p.stripPrefix("ref."))
      case p => field(p.stripPrefix("this."))
    }
    val Array(left, right) = condition.split("==", 2)
    operand(left) == operand(right)
  }

  private def permissionsOf(kind: String) =
    definition.get("permissions").asInstanceOf[JList[Binder]].asScala.filter(_.get("type") == kind)

  def check(): Boolean = {
    errors.clear()
    checkItem(this, countSums = true)
    errors.isEmpty
  }

  private def checkItem(c: Contract, countSums: Boolean): Unit = {
    def error(text: String): Unit = errors += s"${c.getId}: $text"
    if (c.sealedBinary == null) error("not binary")
    if (c.signatures.exists(!_._2)) error("a signature does not verify")
    val signers = c.signatures.filter(_._2).map(_._1).toSet
    def allowed(permission: Binder, on: Contract) = on.getRole(permission.get("role").toString).isAllowedFor(signers.asJava, null)
    c.parentId match {
      case None =>
        if (!c.getRole("issuer").isAllowedFor(signers.asJava, null)) error("not signed by the issuer")
      case Some(id) => c.revoking.find(_.getId == id) match {
        case None => error("its parent is not in the pack")
        case Some(parent) =>
          if (!parent.getRole("owner").isAllowedFor(signers.asJava, null)) error("not signed by the parent's owner")
          val (before, after) = (parent.getStateData, c.getStateData)
          val changed = (before.keySet.asScala ++ after.keySet.asScala).filter(f => before.get(f) != after.get(f))
          for (f <- changed if !(parent.permissionsOf("modify_data").filter(_.get("fields").asInstanceOf[java.util.Map[_, _]].containsKey(f)) ++
            parent.permissionsOf("split_join").filter(_.get("field_name") == f)).exists(allowed(_, parent)))
            error(s"no permission to change $f")
          for (other <- c.revoking if other ne parent; if !other.permissionsOf("revoke").exists(allowed(_, other)))
            error(s"no permission to revoke ${other.getId}")
          for (sj <- parent.permissionsOf("split_join") if countSums && changed(sj.get("field_name").toString)) {
            val name = sj.get("field_name").toString
            def value(x: Contract) = BigDecimal(String.valueOf(x.getStateData.get(name)))
            val parts = c +: c.newItems.filter(_.parentId == c.parentId)
            if (parts.map(value).sum != c.revoking.map(value).sum) error(s"$name does not add up")
            if (parts.exists(value(_) < BigDecimal(sj.get("min_value").toString))) error(s"$name is below its minimum")
            val matching = sj.get("join_match_fields").asInstanceOf[JList[String]].asScala
            if (c.revoking.exists(r => matching.exists(m => r.field(m) != c.field(m)))) error("joined items do not match")
          }
      }
    }
    for (reference <- c.definition.get("references").asInstanceOf[JList[Binder]].asScala) {
      val conditions = reference.get("conditions").asInstanceOf[Binder].get("all_of").asInstanceOf[JList[String]].asScala
      if (!c.referenced.exists(ref => conditions.forall(c.holds(_, ref)))) error(s"reference ${reference.get("name")} is not met")
    }
    c.newItems.foreach(n => checkItem(n, countSums = n.parentId != c.parentId))
  }

  def traceErrors(): Unit = errors.foreach(e => println("check error: " + e))
}

object Contract {
  private var last = 0L

  /** Creation time in microseconds, never the same twice in this process. */
  private def now(): Long = synchronized {
    last = math.max(System.currentTimeMillis() * 1000, last + 1)
    last
  }

  private def contentOf(binary: Array[Byte]) =
    Packer.unpack(Packer.unpack(binary).asInstanceOf[Binder].get("content").asInstanceOf[Array[Byte]]).asInstanceOf[Binder]

  def fromPackedTransaction(packed: Array[Byte]): Contract = TransactionPack.unpack(packed).getContract
}
