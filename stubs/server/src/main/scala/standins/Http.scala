// A small JSON-over-HTTP server for the stand-ins, on the JDK's own HTTP server.
package standins

import java.net.{ InetSocketAddress, URLDecoder }

import com.sun.net.httpserver.{ HttpExchange, HttpHandler, HttpServer }
import play.api.libs.json.{ JsValue, Json }

import scala.io.Source

case class Request(method: String, path: List[String], query: Map[String, String], body: String) {
  def json: JsValue = Json.parse(body)
}

case class Response(status: Int, body: String = "")

object Response {
  def json(value: JsValue, status: Int = 200): Response = Response(status, Json.stringify(value))
}

object Http {

  /** Serves every request on this machine's port with the handler; 404 for what it does not take. */
  def serve(name: String, port: Int)(handler: PartialFunction[Request, Response]): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50)
    server.createContext("/", new HttpHandler { def handle(exchange: HttpExchange): Unit = {
      val uri = exchange.getRequestURI
      val query = Option(uri.getRawQuery).toList.flatMap(_.split("&")).map(_.split("=", 2)).collect {
        case Array(k, v) => URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
      }.toMap
      val request = Request(exchange.getRequestMethod, uri.getPath.split("/").filter(_.nonEmpty).toList, query,
        Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString)
      val response = try handler.applyOrElse(request, (_: Request) => Response(404, "\"not found\""))
      catch { case e: Exception => Response(500, Json.stringify(Json.toJson(e.toString))) }
      println(s"[$name] ${request.method} ${uri} -> ${response.status}")
      val bytes = response.body.getBytes("UTF-8")
      exchange.getResponseHeaders.set("Content-Type", "application/json")
      exchange.sendResponseHeaders(response.status, if (bytes.isEmpty) -1 else bytes.length)
      if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
      exchange.close()
    }})
    server.start()
    server
  }
}
