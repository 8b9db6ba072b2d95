/*
 * Talks to one node over HTTP. registerSingle posts a contract's packed transaction to /register,
 * and getState posts an id's Base64 text to /state. Each call opens its own connection to url plus
 * the path.
 */
package jalsatra

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8

import com.icodici.jalsatra.HashId
import com.icodici.jalsatra.node.{ItemResult, ItemState}
import tools.CommonTools._

/**
 * Client of one Jalsatra node over plain HTTP; the node answers the name of the item's state.
 */
class UClient(url: String) {

  def registerSingle(uContract: UContract): ItemResult = post("/register", uContract.packedTransaction)

  def getState(id: HashId): ItemResult = post("/state", id.toBase64String().getBytes(UTF_8))

  private def post(path: String, body: Array[Byte]): ItemResult = {
    val connection = new URL(url + path).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    use(connection.getOutputStream)(_.write(body))
    val state = use(connection.getInputStream)(in => new String(in.readAllBytes(), UTF_8)).trim
    // Only the state name comes from the trimmed reply; the other ItemResult fields are fixed as
    // false and null.
    new ItemResult(ItemState.byName(state), false, null, null)
  }
}
