// Stand-in for the Jalsatra node network, written from this project's calls: one ledger
// (id -> ItemState) for the whole network, served over HTTP on 127.0.0.1 while it runs.
// Start: StandInNode <port>; the program reaches it through JALSATRA_NODE_URL=http://127.0.0.1:<port>.
package com.icodici.jalsatra.node

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentHashMap

import com.icodici.jalsatra.HashId
import com.icodici.jalsatra.contract.TransactionPack
import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.util.{Failure, Success, Try}

object StandInNode {
  /**
   * Every state lives only in this process's memory and is lost when the process stops, unlike a
   * network of nodes, whose ledger outlives any one of them.
   */
  private val ledger = new ConcurrentHashMap[HashId, ItemState.State]()

  def main(args: Array[String]): Unit = {
    start(args(0).toInt)
    println(s"stand-in Jalsatra node listening on http://127.0.0.1:${args(0)}")
  }

  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/register", (exchange: HttpExchange) => answer(exchange, register(body(exchange))))
    server.createContext("/state", (exchange: HttpExchange) =>
      answer(exchange, ledger.getOrDefault(HashId.withDigest(new String(body(exchange), UTF_8)), ItemState.UNDEFINED)))
    server.start()
    server
  }

  private def body(exchange: HttpExchange) = exchange.getRequestBody.readAllBytes()

  private def answer(exchange: HttpExchange, state: ItemState.State): Unit = {
    val text = state.toString.getBytes(UTF_8)
    exchange.sendResponseHeaders(200, text.length)
    exchange.getResponseBody.write(text)
    exchange.close()
  }

  /** Approves the contract and its new items and revokes what they revoke, or declines it. */
  private def register(packed: Array[Byte]): ItemState.State = synchronized {
    Try(TransactionPack.unpack(packed).getContract) match {
      case Failure(e) =>
        println(s"declined an unreadable pack: $e")
        ItemState.DECLINED
      case Success(contract) =>
        val items = contract +: contract.newItems
        val revoked = items.flatMap(_.revoking).distinct
        val why = Try(contract.check()) match {
          case Failure(e) => s"check failed: $e"
          case Success(false) => contract.errors.mkString("; ")
          case _ if revoked.exists(r => ledger.get(r.getId) != ItemState.APPROVED) => "it revokes an item that is not approved"
          case _ if items.exists(i => ledger.containsKey(i.getId)) => "it or its new items are known already"
          case _ => null
        }
        if (why == null) {
          items.foreach(i => ledger.put(i.getId, ItemState.APPROVED))
          revoked.foreach(r => ledger.put(r.getId, ItemState.REVOKED))
          ItemState.APPROVED
        } else {
          println(s"declined ${contract.getId}: $why")
          ledger.putIfAbsent(contract.getId, ItemState.DECLINED)
          ItemState.DECLINED
        }
    }
  }
}
