/*
 * Runs WsPlayWrapper against the rules service named in configuration, with json4s values on both
 * sides. It posts a plan, reads it back, replaces it with put and reads it again. It then checks
 * that a request carrying a different id fails.
 */
package com.li.util

import _root_.akka.stream.ActorMaterializer
import com.vallelin.Fixtures._
import com.vallelin.util.WsPlayWrapper
import org.json4s.JsonAST.{ JArray, JObject, JString }
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class WsPlayWrapperTest {
  /**
   * Lazy, so the Fixtures Play application starts only when a test first uses the wrapper; the
   * cast expects that application's materializer to be an ActorMaterializer.
   */
  private lazy val wrapper = new WsPlayWrapper()(app.materializer.asInstanceOf[ActorMaterializer])
  private def rules = conf.getString("rules.url").get + "/api/v1/plan"
  private def rulesId = conf.getString("rules.id").get

  @Test def getsPutsAndPostsJson(): Unit = {
    val plan = JObject("rules" -> JArray(List(JObject("rule" -> JString("TextValidation"), "fields" -> JArray(List(JString("zip"))),
      "args" -> JArray(List(JString("required")))))))
    val id = await(wrapper.post(s"$rules?id=$rulesId", plan)) \ "id"
    // The post answers with the new plan's id as a JSON string, which the later paths and the put
    // result are built on.
    val planId = id.asInstanceOf[JString].s
    assertEquals(plan, await(wrapper.get(s"$rules/$planId", Map("id" -> rulesId))))
    assertEquals(id, await(wrapper.put(s"$rules/$planId?id=$rulesId", JObject("rules" -> JArray(Nil)))) \ "id")
    assertEquals(JObject("rules" -> JArray(Nil)), await(wrapper.get(s"$rules/$planId", Map("id" -> rulesId))))
    // a refused id is answered 403
    assertTrue(Try(await(wrapper.get(s"$rules/$planId", Map("id" -> "other")))).isFailure)
  }
}
