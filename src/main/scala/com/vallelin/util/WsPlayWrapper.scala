/*
 * Sends GET, PUT and POST requests that ask for JSON through one Play WS Ning client, and turns
 * each reply into a json4s JValue. Each call builds a request with an Accept header and a timeout,
 * then maps the asynchronous response. A 200 reply's body is parsed; any other status fails the
 * Future with a message naming the status, body and URL. JValue request bodies are serialized by
 * the Writeable in JValueWritable, which needs the JSON content type this class supplies.
 */
package com.vallelin.util

import akka.stream.ActorMaterializer
import com.vallelin.util.JValueWritable._
import org.json4s.JValue
import org.json4s.jackson.JsonMethods._
import play.api.http.{ContentTypeOf, ContentTypes, Writeable}
import play.api.libs.ws.ning.{NingAsyncHttpClientConfigBuilder, NingWSClient, NingWSClientConfig}
import play.api.mvc.Codec

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.concurrent.duration.Duration

class WsPlayWrapper(implicit mat: ActorMaterializer) {

  /**
   * writeableOf_JValue needs this implicit, so put and post bodies go out as application/json.
   */
  implicit def contentTypeOf_JValue(implicit codec: Codec): ContentTypeOf[JValue] = {
    ContentTypeOf[JValue](Some(ContentTypes.JSON))
  }

  /**
   * Passed to Duration with unit "seconds", so the request timeout is 120000 seconds.
   */
  val DEFAULT_TIMEOUT = 120000

  /**
   * Each map entry becomes one query parameter, and the failure message lists them as key ->
   * values pairs.
   */
  def get(url: String, components: Map[String, String]): Future[JValue] = withClient { client =>

    val request = client.url(url)
      .withHeaders("Accept" -> "application/json")
      .withRequestTimeout(Duration(DEFAULT_TIMEOUT, "seconds")) //todo remove/increase this
      .withQueryString(components.toList: _*)

    request.get().map { response =>

      // Only exactly 200 counts as success, so other 2xx codes also fail the Future, as does a
      // body that parse rejects.
      if (response.status == 200) {
        parse(response.body)
      } else {
        throw new Exception(s"Encountered ${response.status}, " +
          s"${response.statusText}: message: '${response.body}' while calling:" +
          s" '$url' with the following query string: ${request.queryString.map(x => s"${x._1} -> ${x._2.mkString(" ")}").mkString(", ")}")
      }
    }
  }

  def put(url: String, json: JValue): Future[JValue] = withClient { client =>

    val request = client.url(url)
      .withHeaders("Accept" -> "application/json")
      .withRequestTimeout(Duration(DEFAULT_TIMEOUT, "seconds")) //todo remove/increase this

    // The JValue body is encoded by writeableOf_JValue, brought in by the JValueWritable import.
    request.put[JValue](json).map { response =>

      if (response.status == 200) {
        parse(response.body)
      } else {
        throw new Exception(s"Encountered ${response.status}, " +
          s"${response.statusText}: message: '${response.body}' while calling:" +
          s" '$url' with the following json body: ${request.body}")
      }
    }
  }

  def post(url: String, json: JValue): Future[JValue] = withClient { client =>

    val request = client.url(url)
      .withHeaders("Accept" -> "application/json")
      .withRequestTimeout(Duration(DEFAULT_TIMEOUT, "seconds")) //todo remove/increase this

    request.post[JValue](json).map { response =>

      if (response.status == 200) {
        parse(response.body)
      } else {
        throw new Exception(s"Encountered ${response.status}, " +
          s"${response.statusText}: message: '${response.body}' while calling:" +
          s" '$url' with the following query string: ${request.body}")
      }
    }
  }

  /**
   * f gets the shared client and returns a Future, so request failures surface in that Future; the
   * catch only rethrows synchronous throws.
   */
  private def withClient[U](f: NingWSClient => U): U = {
    try {
      f(client)
    } catch {
      case e: Throwable => throw e
    }
  }

  val client = buildClient()

  /**
   * Called once, when the client val is initialized; a subclass can override it to supply a
   * differently configured client.
   */
  protected def buildClient(): NingWSClient = {

    val config = new NingWSClientConfig()
    val builder = new NingAsyncHttpClientConfigBuilder(config)
    new NingWSClient(builder.build())
  }
}

object JValueWritable {

  import org.json4s.jackson.Serialization.write

  // can be also defined in any companion object…
  implicit def writeableOf_JValue(implicit codec: Codec, ct: ContentTypeOf[JValue]): Writeable[JValue] = {

    // If extracted to implicit, you'll provide json4s' Formats for marshalling
    // (e.g. DefaultFormats)
    implicit val formats = org.json4s.jackson.Serialization.formats(org.json4s.NoTypeHints)

    // Renders the JValue to a JSON string with NoTypeHints formats, then encodes it with the
    // implicit codec's charset.
    Writeable(jvalue => codec.encode(write(jvalue)))
  }
}
