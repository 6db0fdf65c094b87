// Starts every stand-in server the library's tests and example need, at the addresses that the
// library's application.conf (the first argument) names, all on this machine.
package standins

import java.io.File
import java.net.URI

import com.typesafe.config.ConfigFactory
import de.bwaldvogel.mongo.MongoServer

object StandIns {
  def main(args: Array[String]): Unit = {
    val conf = ConfigFactory.parseFile(new File(args.headOption.getOrElse("src/main/resources/application.conf"))).resolve()
    def port(key: String) = new URI(conf.getString(key)).getPort

    val mongo = new MongoServer(new MongoStandIn)
    conf.getString("mongo.nodes").split(",").foreach { node =>
      val Array(host, p) = node.trim.split(":")
      mongo.bind(host, p.toInt)
    }
    Http.serve("rules", port("rules.url"))(RulesEngine.handler(conf.getString("rules.id")))
    Http.serve("audit", port("audit.url"))(Audit.handler)
    Http.serve("mapping", port("mapping.url"))(Mapping.handler(conf.getString("mapping.id")))
    Http.serve("score", port("score.url"))(Score.handler)
    Statsd.listen(conf.getInt("statsd.port"))
    println("Stand-ins ready")
  }
}
