// Stand-ins for the audit, mapping and score services and the statsd daemon, in memory (see README.md).
package standins

import java.net.{ DatagramPacket, DatagramSocket, InetSocketAddress }
import java.util.UUID

import play.api.libs.json._

import scala.collection.concurrent.TrieMap

object Audit {
  private val entries = new java.util.concurrent.ConcurrentLinkedQueue[JsValue]()

  /** POST /log keeps and prints an audit entry; GET /log lists those kept. */
  val handler: PartialFunction[Request, Response] = {
    case r @ Request("POST", List("log"), _, _) =>
      entries.add(r.json)
      println(s"[audit] ${r.body}")
      Response(200, "true")
    case Request("GET", List("log"), _, _) =>
      Response.json(JsArray(entries.toArray(Array.empty[JsValue])))
  }
}

object Mapping {
  case class Template(exportName: String, template: JsObject, fileOptions: JsValue)

  private val templates = TrieMap.empty[String, Template]

  def handler(mappingId: String): PartialFunction[Request, Response] = {
    case r @ Request("POST", List("api", "v1", "template"), q, _) if q.get("id").contains(mappingId) =>
      val id = UUID.randomUUID.toString
      templates.put(id, Template((r.json \ "exportName").as[String], (r.json \ "template").as[JsObject],
        (r.json \ "fileOptions").asOpt[JsValue].getOrElse(Json.obj())))
      Response.json(Json.obj("id" -> id))
    case Request("GET", List("api", "v1", "template", id), q, _) if q.get("id").contains(mappingId) && templates.contains(id) =>
      Response.json(Json.obj("template" -> templates(id).template))
    case r @ Request("PATCH", List("api", "v1", "template", id), q, _) if q.get("id").contains(mappingId) && templates.contains(id) =>
      if ((r.json \ "op").as[String] != "update" || (r.json \ "path").as[String] != "fileOptions") Response(400, "\"unsupported patch\"")
      else {
        templates.put(id, templates(id).copy(fileOptions = (r.json \ "value").as[JsValue]))
        Response.json(Json.obj("template" -> templates(id).template))
      }
    case Request("GET", List("api", "v1", "mapping", exportName), q, _) if q.get("id").contains(mappingId) =>
      Response.json(Json.obj("mapping" -> templates.values.filter(_.exportName == exportName).map(_.template)))
    case r @ Request("POST", List("api", "v1", "export", operation, templateId), _, _) =>
      templates.get(templateId) match {
        case None => Response.json(Json.obj("error" -> s"No template $templateId"), 404)
        case Some(t) =>
          // Each key row is given the template's columns: column -> the row's value for the mapped name
          val rows = (r.json \ "keys").as[Seq[Map[String, String]]].map { keys =>
            JsObject(t.template.fields.collect { case (column, JsString(name)) => column -> JsString(keys.getOrElse(name, "")) })
          }
          Response.json(Json.obj("operation" -> operation, "exportName" -> t.exportName, "fileOptions" -> t.fileOptions, "results" -> rows))
      }
  }
}

object Score {
  /** GET /api/v1/score/collectionId/itemId[/apiStoreId]/planId answers the parts it received. */
  val handler: PartialFunction[Request, Response] = {
    case Request("GET", "api" :: "v1" :: "score" :: parts, _, _) if parts.size == 3 || parts.size == 4 =>
      val named = Json.obj("collectionId" -> parts.head, "itemId" -> parts(1), "planId" -> parts.last)
      Response.json(if (parts.size == 4) named + ("apiStoreId" -> JsString(parts(2))) else named)
  }
}

object Statsd {
  /** Prints each datagram received on this machine's port. */
  def listen(port: Int): DatagramSocket = {
    val socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port))
    val thread = new Thread(new Runnable {
      def run(): Unit = while (!socket.isClosed) {
        val packet = new DatagramPacket(new Array[Byte](2048), 2048)
        // Each datagram is only printed as UTF-8 text, at most 2048 bytes of it, and is never
        // parsed or aggregated, whereas a statsd daemon parses the metrics it receives, aggregates
        // them and flushes them to its backends.
        scala.util.Try(socket.receive(packet)).foreach(_ => println(s"[statsd] ${new String(packet.getData, 0, packet.getLength, "UTF-8")}"))
      }
    })
    thread.setDaemon(true)
    thread.start()
    socket
  }
}
