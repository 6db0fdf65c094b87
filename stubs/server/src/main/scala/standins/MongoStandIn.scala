// Stand-in for a MongoDB server: mongo-java-server's in-memory backend, plus what this library's
// ReactiveMongo 0.12.1 calls send and mongo-java-server refuses (see README.md).
package standins

import de.bwaldvogel.mongo.backend.{ CollectionOptions, QueryResult, Utils }
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.Document
import de.bwaldvogel.mongo.exception.{ MongoServerError, MongoServerException }
import de.bwaldvogel.mongo.wire.message.MongoQuery
import io.netty.channel.Channel

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap

class MongoStandIn extends MemoryBackend {

  /** "db.collection" -> index name -> the fields of its text index */
  private val textIndexes = TrieMap.empty[String, Map[String, Seq[String]]]

  /** "db.collection" of the capped collections */
  private val capped = TrieMap.empty[String, Unit]

  private val Special = Set("$text", "$near", "$geoWithin")

  /**
   * A refused command is answered with an error, as MongoDB does, rather than by closing the
   * connection. Requests are served one at a time: the backend's collections are not safe against
   * an index being added while a document is written.
   */
  override def handleCommand(channel: Channel, db: String, command: String, query: Document): Document = synchronized {
    try answer(channel, db, command, query) catch {
      case e: MongoServerException =>
        val error = new Document("ok", 0.0).append("errmsg", e.getMessageWithoutErrorCode)
        e match { case c: MongoServerError => error.append("code", c.getCode); case _ => error }
    }
  }

  private def answer(channel: Channel, db: String, command: String, query: Document): Document = command match {
    // Old servers answered aggregate with {result: [...]}; this server needs a cursor option.
    case "aggregate" if !query.containsKey("cursor") =>
      query.put("cursor", new Document("batchSize", Int.MaxValue))
      val answer = super.handleCommand(channel, db, command, query)
      new Document("result", answer.get("cursor").asInstanceOf[Document].get("firstBatch")).append("ok", 1.0)
    // the backend refuses to create a capped collection, but makes one from options
    case "create" if Utils.isTrue(query.get("capped")) =>
      createCapped(db, query.get("create").toString, query.get("size"))
      new Document("ok", 1.0)
    case "create" =>
      query.remove("autoIndexId")
      super.handleCommand(channel, db, command, query)
    case "createIndexes" =>
      val name = s"$db.${query.get("createIndexes")}"
      val (text, other) = list(query.get("indexes")).map(_.asInstanceOf[Document]).partition { index =>
        index.get("key").asInstanceOf[Document].values.asScala.exists(_ == "text")
      }
      text.foreach { index =>
        val fields = index.get("key").asInstanceOf[Document].asScala.collect { case (f, "text") => f }.toSeq
        textIndexes.put(name, textIndexes.getOrElse(name, Map.empty) + (index.get("name").toString -> fields))
      }
      // 2d indexes are answered by the $near and $geoWithin handling below, not by an index
      val kept = other.filterNot(_.get("key").asInstanceOf[Document].values.asScala.exists(_ == "2d"))
      if (kept.isEmpty) {
        resolveDatabase(db).resolveCollection(query.get("createIndexes").toString, true)
        new Document("ok", 1.0)
      } else {
        query.put("indexes", kept.asJava)
        super.handleCommand(channel, db, command, query)
      }
    case "dropIndexes" if textIndexes.get(s"$db.${query.get("dropIndexes")}").exists(_.contains(query.get("index").toString)) =>
      val name = s"$db.${query.get("dropIndexes")}"
      textIndexes.put(name, textIndexes(name) - query.get("index").toString)
      new Document("ok", 1.0)
    // With $text, $near or $geoWithin in the query, this count ignores any skip and limit in the
    // command. MongoDB's count applies them.
    case "count" if isSpecial(query.get("query")) =>
      val found = search(db, query.get("count").toString, query.get("query").asInstanceOf[Document], null)
      new Document("n", found.size).append("ok", 1.0)
    case "find" if isSpecial(query.get("filter")) =>
      val coll = query.get("find").toString
      val found = window(search(db, coll, query.get("filter").asInstanceOf[Document], query.get("sort").asInstanceOf[Document]),
        intOf(query.get("skip")), intOf(query.get("limit")), query.get("projection").asInstanceOf[Document])
      // Cursor id 0 puts every match in firstBatch and no batchSize is applied here, while MongoDB
      // returns a first batch and a cursor for the rest.
      val cursor = new Document("id", 0L).append("ns", s"$db.$coll").append("firstBatch", found.asJava)
      new Document("cursor", cursor).append("ok", 1.0)
    case "convertToCapped" =>
      val name = query.get("convertToCapped").toString
      val database = resolveDatabase(db)
      val docs = database.resolveCollection(name, true).queryAll().asScala.toList
      database.dropCollection(name, oplog)
      createCapped(db, name, query.get("size")).insertDocuments(docs.asJava)
      new Document("ok", 1.0)
    // answered with every field ReactiveMongo reads, and as an error for a missing collection
    case "collStats" =>
      val name = query.get("collStats").toString
      if (resolveDatabase(db).resolveCollection(name, false) == null) throw new MongoServerError(26, s"Collection [$db.$name] not found.")
      val stats = super.handleCommand(channel, db, command, query)
      val indexSizes = Option(stats.get("indexSize")).getOrElse(new Document()).asInstanceOf[Document]
      indexSizes.keySet.asScala.toList.foreach(k => indexSizes.put(k, intOf(indexSizes.get(k))))
      Seq("count", "size", "avgObjSize", "storageSize", "numExtents", "nindexes").filter(stats.containsKey).foreach(k => stats.put(k, intOf(stats.get(k))))
      stats.put("ns", s"$db.$name")
      stats.put("indexSizes", indexSizes)
      stats.put("totalIndexSize", indexSizes.values.asScala.map(intOf).sum)
      stats.put("capped", capped.contains(s"$db.$name"))
      stats
    case _ => super.handleCommand(channel, db, command, query)
  }

  private def createCapped(db: String, name: String, size: AnyRef) = {
    val created = resolveDatabase(db).createCollectionOrThrowIfExists(name, CollectionOptions.fromQuery(new Document("capped", true).append("size", size)))
    capped.put(s"$db.$name", ())
    created
  }

  override def handleQuery(q: MongoQuery): QueryResult = synchronized {
    val doc = q.getQuery
    val (selector, sort) =
      if (doc.containsKey("$query")) (doc.get("$query").asInstanceOf[Document], doc.get("$orderby").asInstanceOf[Document])
      else (doc, null)
    if (q.getCollectionName.startsWith("$cmd")) super.handleQuery(q)
    else if (!isSpecial(selector)) drained(q)
    else {
      val found = search(q.getDatabaseName, q.getCollectionName, selector, sort)
      new QueryResult(window(found, q.getNumberToSkip, math.abs(q.getNumberToReturn), q.getReturnFieldSelector).asJava, 0L)
    }
  }

  /**
   * A query's documents in one reply, as many as it asks for (all when it names no number), so
   * that the client is left with no cursor to kill: this server's wire decoder refuses
   * OP_KILL_CURSORS and closes the connection.
   */
  private def drained(q: MongoQuery): QueryResult = {
    val wanted = if (q.getNumberToReturn == 0) Int.MaxValue else math.abs(q.getNumberToReturn)
    val first = super.handleQuery(q)
    val docs = first.asScala.toBuffer
    var cursor = first.getCursorId
    while (cursor != 0 && docs.size < wanted) {
      val more = handleGetMore(q.getDatabaseName, "getMore",
        new Document("getMore", cursor).append("collection", q.getCollectionName).append("batchSize", Int.MaxValue)).get("cursor").asInstanceOf[Document]
      docs ++= list(more.get("nextBatch")).map(_.asInstanceOf[Document])
      cursor = more.get("id").asInstanceOf[Number].longValue
    }
    if (cursor != 0) closeCursors(java.util.Collections.singletonList(cursor))
    new QueryResult(docs.take(wanted).asJava, 0L)
  }

  private def intOf(v: Any): Int = v match { case n: Number => n.intValue; case _ => 0 }

  private def list(v: Any): List[Any] = v match {
    case l: java.util.Collection[_] => l.asScala.toList
    case _ => Nil
  }

  private def isSpecial(query: Any): Boolean = query match {
    case d: Document => d.asScala.exists { case (k, v) =>
      Special(k) || (v match { case s: Document => s.keySet.asScala.exists(Special); case _ => false })
    }
    case _ => false
  }

  private def window(docs: Seq[Document], skip: Int, limit: Int, projection: Document): Seq[Document] = {
    val page = docs.drop(skip)
    (if (limit > 0) page.take(limit) else page).map(project(_, projection))
  }

  private def project(doc: Document, projection: Document): Document =
    if (projection == null || projection.isEmpty) doc
    else {
      // Only inclusions count here. A dotted path keeps the whole top-level field, an exclusion
      // such as {a: 0} leaves just _id, and _id stays even when excluded. MongoDB projects the
      // nested field alone and honours exclusions.
      val keep = projection.asScala.collect { case (k, v) if Utils.isTrue(v) => k.split('.').head }.toSet + "_id"
      val out = new Document()
      doc.asScala.foreach { case (k, v) => if (keep(k)) out.put(k, v) }
      out
    }

  /** Runs the plain part of the query here, then the $text, $near and $geoWithin parts. */
  private def search(db: String, coll: String, query: Document, sort: Document): Seq[Document] = {
    val plain = new Document()
    var checks = List.empty[Document => Boolean]
    var near: Option[Document => Option[Double]] = None
    query.asScala.foreach {
      // This matches when any lower-cased search word equals a whole word of a text-indexed field.
      // There is no stemming, stop words, phrases, negation or score as in MongoDB. With no text
      // index nothing matches here, where MongoDB answers with an error.
      case ("$text", t: Document) =>
        val words = tokens(t.get("$search").toString)
        val fields = textIndexes.getOrElse(s"$db.$coll", Map.empty).values.flatten.toSeq
        checks ::= { d => fields.exists(f => tokens(valueAt(d, f).map(_.toString).getOrElse("")).exists(words.contains)) }
      // Distance is plain Euclidean on the stored x and y, and no index is needed. MongoDB refuses
      // $near without a 2d or 2dsphere index.
      case (field, c: Document) if c.containsKey("$near") =>
        val Seq(x, y) = numbers(c.get("$near"))
        val distance = (d: Document) => point(d, field).map { case (px, py) => math.hypot(px - x, py - y) }
        val max = Option(c.get("$maxDistance")).map(numbers(_).head).getOrElse(Double.MaxValue)
        val min = Option(c.get("$minDistance")).map(numbers(_).head).getOrElse(0d)
        checks ::= { d => distance(d).exists(dist => dist <= max && dist >= min) }
        near = Some(distance)
      case (field, c: Document) if c.containsKey("$geoWithin") =>
        val within = c.get("$geoWithin").asInstanceOf[Document]
        if (within.containsKey("$box")) {
          val Seq(Seq(x1, y1), Seq(x2, y2)) = list(within.get("$box")).map(numbers)
          checks ::= { d => point(d, field).exists { case (x, y) => x >= x1 && x <= x2 && y >= y1 && y <= y2 } }
        } else {
          // GeoJSON polygons are tested here with straight edges in the plane, while MongoDB
          // treats them on a sphere.
          val geometry = within.get("$geometry").asInstanceOf[Document]
          val polygons = list(geometry.get("coordinates")).map(p => list(p).map(r => list(r).map(numbers)))
          checks ::= { d => point(d, field).exists(p => polygons.exists(rings => inside(p, rings.head) && !rings.tail.exists(inside(p, _)))) }
        }
      case (k, v) => plain.put(k, v)
    }
    val collection = resolveDatabase(db).resolveCollection(coll, false)
    // the backend sorts the plain part, and the filters below keep its order
    val ordered = if (sort == null || sort.isEmpty) plain else new Document("$query", plain).append("$orderby", sort)
    val all = if (collection == null) Seq.empty else collection.handleQuery(ordered).asScala.toSeq
    val matching = all.filter(d => checks.forall(_(d)))
    near.map(distance => matching.sortBy(distance(_).get)).getOrElse(matching)
  }

  private def tokens(s: String): Set[String] = s.toLowerCase.split("[^\\p{L}\\p{N}]+").filter(_.nonEmpty).toSet

  private def numbers(v: Any): Seq[Double] = v match {
    case n: Number => Seq(n.doubleValue)
    case l: java.util.Collection[_] => l.asScala.toSeq.map(_.asInstanceOf[Number].doubleValue)
    case _ => Seq.empty
  }

  private def valueAt(d: Document, path: String): Option[Any] =
    path.split('.').foldLeft(Option[Any](d)) {
      case (Some(doc: Document), key) => Option(doc.get(key))
      case _ => None
    }

  private def point(d: Document, field: String): Option[(Double, Double)] =
    valueAt(d, field).map(numbers).collect { case Seq(x, y, _*) => (x, y) }

  /** Ray casting: whether the point lies inside the ring of [x, y] points. */
  private def inside(p: (Double, Double), ring: Seq[Seq[Double]]): Boolean = {
    val (x, y) = p
    ring.indices.foldLeft(false) { (in, i) =>
      val Seq(xi, yi) = ring(i).take(2)
      val Seq(xj, yj) = ring((i + ring.size - 1) % ring.size).take(2)
      if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) !in else in
    }
  }
}
