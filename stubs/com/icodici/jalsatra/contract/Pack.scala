// Stand-in for the Jalsatra contract library's transaction packs, references, roles and
// permissions, written from this project's calls.
package com.icodici.jalsatra.contract

import java.util.{List => JList}

import com.icodici.jalsatra.HashId
import net.sergeych.tools.Binder

import scala.collection.JavaConverters._
import scala.collection.mutable

/** A contract with the contracts it revokes, its new items (and theirs), and the referenced ones. */
class TransactionPack(contract: Contract) {
  private val referenced = mutable.ArrayBuffer[Contract]()

  def getContract: Contract = contract

  def addReferencedItem(item: Contract): Unit = referenced += item

  def pack: Array[Byte] = {
    def items(c: Contract): Seq[Contract] = c.revoking ++ c.newItems.flatMap(n => n +: items(n))
    val main = contract.getLastSealedBinary(true)
    def sealedOf(cs: Seq[Contract]) = cs.distinct.map(_.getLastSealedBinary(true)).asJava
    Packer.pack(Binder.of("contract", main, "items", sealedOf(items(contract)), "referenced", sealedOf(referenced)))
  }
}

object TransactionPack {
  def unpack(packed: Array[Byte]): TransactionPack = {
    val b = Packer.unpack(packed).asInstanceOf[Binder]
    def contracts(key: String) = b.get(key).asInstanceOf[JList[Array[Byte]]].asScala.map(new Contract(_))
    val main = new Contract(b.get("contract").asInstanceOf[Array[Byte]])
    val all = main +: contracts("items")
    val byId = all.map(c => c.getId -> c).toMap
    def linked(c: Contract, key: String) =
      c.content.get(key).asInstanceOf[JList[Array[Byte]]].asScala.flatMap(id => byId.get(new HashId(id)))
    val referenced = contracts("referenced")
    for (c <- all) {
      c.addRevokingItems(linked(c, "revoking"): _*)
      c.addNewItems(linked(c, "new_items"): _*)
      c.referenced = referenced
    }
    val tp = new TransactionPack(main)
    referenced.foreach(tp.addReferencedItem)
    tp
  }
}

class Reference(contract: Contract) {
  var name: String = _
  var `type`: Int = 0
  private[jalsatra] var conditions: Binder = _

  def setConditions(conditions: Binder): Unit = this.conditions = conditions
}

package roles {

  import com.icodici.crypto.{AbstractKey, PublicKey}

  class RoleLink(val name: String, val target: String)

  class Role(name: String, keys: Set[PublicKey]) {
    def getKeys: java.util.Set[PublicKey] = keys.asJava

    def linkAs(linkName: String) = new RoleLink(linkName, name)

    /** True when the keys hold every key of the role. */
    def isAllowedFor(keys: java.util.Collection[_ <: AbstractKey], references: AnyRef): Boolean =
      // The references argument is ignored in this stub, so keys alone satisfy a role, unlike the
      // library, which also checks a role's required references against it.
      this.keys.nonEmpty && this.keys.subsetOf(keys.asScala.map(_.getPublicKey).toSet)
  }
}

package permissions {

  import com.icodici.jalsatra.contract.roles.RoleLink

  abstract class Permission(kind: String, role: RoleLink, params: Binder) {
    private[jalsatra] def toBinder: Binder = {
      val b = Binder.of("type", kind, "role", role.target)
      b.putAll(params)
      b
    }
  }

  class ModifyDataPermission(role: RoleLink, params: Binder) extends Permission("modify_data", role, params)

  class SplitJoinPermission(role: RoleLink, params: Binder) extends Permission("split_join", role, params)

  class RevokePermission(role: RoleLink) extends Permission("revoke", role, new Binder)
}
