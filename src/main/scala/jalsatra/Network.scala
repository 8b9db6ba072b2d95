/*
 * Talks to four jalsatra nodes, picking one at random to register contracts and polling all of
 * them to take a majority contract state.
 */
package jalsatra

import com.icodici.jalsatra.HashId
import com.icodici.jalsatra.node.ItemResult
import tools.CommonTools._

import scala.concurrent.blocking

object Network {

  /**
   * Every client gets the same address when JALSATRA_NODE_URL is set; otherwise node-1 through
   * node-4.
   */
  lazy val clients: Seq[UClient] = (1 to 4).map(n ⇒ new UClient(sys.env.getOrElse("JALSATRA_NODE_URL", s"http://node-$n-alpha.jalsatra.io:8080")))

  def randomClient: UClient = clients.sample

  def register(uContract: UContract): ItemResult = randomClient.registerSingle(uContract)

  def registerOrThrow(uContract: UContract): Unit = {
    val result = register(uContract)
    if (!result.state.isApproved)
      throw new RegistrationException(result)
  }

  // Asks every node in parallel and returns the state reported by the most nodes.
  def contractState(id: HashId): ItemResult = {
    import scala.collection.mutable.{Buffer, Map => MMap}

    val results = MMap[Any, Buffer[ItemResult]]() withDefaultValue Buffer()

    clients.par.foreach { c =>
      blocking {
        val r = c.getState(id)
        // Locks on Network because the mutable map is shared across the parallel threads.
        synchronized {
          results.getOrElseUpdate(r.state, Buffer()) += r
        }
      }
    }
    var cnt = 0
    var max: ItemResult = null
    // The strict comparison keeps the first largest group met, so ties follow map order.
    for ((k, v) ← results) {
      if (v.size > cnt) {
        cnt = v.size
        max = v.head
      }
    }
    max
  }

}
