package com.vallelin

import com.li.util.MongoDao
import com.vallelin.models.Audit
import com.vallelin.ops.AuditOps
import play.api.{ Application, Configuration, Play }
import play.api.cache.CacheApi
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.ws.WSClient
import reactivemongo.api.DefaultDB

import scala.concurrent.duration._
import scala.concurrent.{ Await, Future }
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * What the tests share: a started Play application, as a caller's would be, and the database of
 * the MongoDB stand-in that the README's test command starts.
 */
object Fixtures {

  lazy val app: Application = {
    val a = new GuiceApplicationBuilder().build()
    Play.start(a)
    a
  }

  def ws: WSClient = app.injector.instanceOf[WSClient]

  def conf: Configuration = app.configuration

  def cache: CacheApi = app.injector.instanceOf[CacheApi]

  lazy val db: DefaultDB = MongoDao.database()

  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  /** Keeps what it is given, in place of the audit service. */
  class Audits extends AuditOps {
    var entries = List.empty[Audit]
    def audit(audit: Audit): Unit = entries ::= audit
  }
}
