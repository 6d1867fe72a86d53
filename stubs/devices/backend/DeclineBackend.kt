// Stand-in for the call backend's decline endpoint (a server): HTTP on loopback that checks the
// bearer token, refuses a wrong one, and records each decline it accepts.
package backend

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class DeclineBackend(private val token: String) : AutoCloseable {
  val accepted = LinkedBlockingQueue<JSONObject>()
  val refused = LinkedBlockingQueue<String>()

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/calls/decline") { exchange ->
      val authorization = exchange.requestHeaders.getFirst("Authorization") ?: ""
      val body = exchange.requestBody.readBytes().decodeToString()
      val allowed = exchange.requestMethod == "POST" && authorization == "Bearer $token"
      if (allowed) accepted.add(JSONObject(body)) else refused.add(authorization)
      exchange.sendResponseHeaders(if (allowed) 200 else 401, -1)
      exchange.close()
    }
    start()
  }

  val endpoint = "http://127.0.0.1:${server.address.port}/calls/decline"

  override fun close() = server.stop(0)
}
