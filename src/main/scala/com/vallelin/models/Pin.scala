/*
 * Defines a location record (Pin) with address, contact, rating and comparison fields, the values
 * nested inside it (reviews, category lists, duplicate records), and a separate source/status
 * pair. Each type's companion object provides both Play JSON Reads/Writes and ReactiveMongo BSON
 * reader/writer instances. Pin's BSON converters bring the nested converters into scope so that
 * the reviews, categories and duplicates fields are encoded and decoded through them. The BSON
 * readers fill absent fields with empty strings, zeros or empty collections rather than failing;
 * the one exception is a review's score. calculateDistance fills in a pin's distance from a
 * reference point, but only when the pin has both coordinates.
 */
package com.vallelin.models

import ai.x.play.json.Jsonx
import com.li.util.bson._
import com.vallelin.util.Haversine
import play.api.libs.functional.syntax._
import play.api.libs.json._
import reactivemongo.bson._

/**
 * Every field has a default, so Pin() is valid and a partial record can be built by naming only
 * the fields that are known. lat and long are optional so that a pin without coordinates can
 * exist; calculateDistance leaves such pins unchanged.
 */
case class Pin(
                lat: Option[Double] = None,
                long: Option[Double] = None,
                street: String = "",
                city: String = "",
                state: String = "",
                postal: String = "",
                phone: String = "",
                name: String = "",
                source: String = "",
                rating: Double = 0.0,
                distance: Double = 0.0,
                responseCode: Int = 0,
                url: String = "",
                stats: Map[String,String] = Map.empty,
                website: String = "",
                differences: Seq[String] = Seq.empty,
                status: String = "match",
                isPermanentlyClosed: Option[Boolean] = None,
                reviews: Option[Seq[Review]] = None,
                categories: Categories = Categories(),
                lastThirdPartyResponse: Int = 0,
                hours: String = "",
                duplicates: Option[List[Duplicate]] = None)

object Pin{

  /**
   * These are the string values used for a comparison status. MATCH equals the default status of a
   * newly built Pin, but a BSON document with no status field reads back as "" instead.
   */
  val MISSING = "missing"
  val MATCH = "match"
  val DIFFER = "differ"

  /**
   * These are declared inside Pin's companion so that the Jsonx-derived format below finds
   * Review's JSON instances when it handles the reviews field.
   */
  implicit val reviewRead: Reads[Review] = Review.readReview
  implicit val reviewWrite: OWrites[Review] = Review.writeReview

  // Json.format cannot handle case classes with more than 22 fields
  implicit lazy val jsonFormat: Format[Pin] = Jsonx.formatCaseClass[Pin]

  /**
   * geocode's first element goes into the position that receives the pin's latitude, so callers
   * pass (latitude, longitude).
   */
  def calculateDistance(geocode: (Double, Double), pin:Pin): Pin = (pin.lat , pin.long) match {

                case (Some(lat),Some(long)) => pin.copy(distance = Haversine(lat,long,geocode._1,geocode._2))
                // For example, a pin with lat Some(40.0) and long None lands here and comes back
                // unchanged, keeping its stored distance (0.0 by default).
                case _ => pin
  }

  implicit object bsonReaderPin extends BSONDocumentReader[Pin]{

    /**
     * These nested implicits put the Review, Categories and Duplicate readers in scope for the
     * getAs calls that decode the reviews, categories and duplicates subdocuments.
     */
    implicit val reader = Review.bsonReaderReview
    implicit val categoriesReader: BSONDocumentReader[Categories] = Categories.bsonReaderCategories
    implicit val duplicateReader: BSONDocumentReader[Duplicate] = Duplicate.bsonReaderDuplicate

     def read(doc: BSONDocument)= {

      // Absent strings become "", absent numbers 0 and absent maps or sequences empty. lat, long,
      // isPermanentlyClosed, reviews and duplicates stay None, so their absence is kept distinct
      // from a value. A review subdocument without a score makes bsonReaderReview throw, which
      // fails this whole read.
      new Pin(
        lat = doc.getAs[Double]("lat"),
        long = doc.getAs[Double]("long"),
        street = doc.getAs[String]("street").getOrElse(""),
        city = doc.getAs[String]("city").getOrElse(""),
        state = doc.getAs[String]("state").getOrElse(""),
        postal = doc.getAs[String]("postal").getOrElse(""),
        phone = doc.getAs[String]("phone").getOrElse(""),
        name = doc.getAs[String]("name").getOrElse(""),
        source = doc.getAs[String]("source").getOrElse(""),
        rating = doc.getAs[Double]("rating").getOrElse(0.0),
        distance = doc.getAs[Double]("distance").getOrElse(0.0),
        responseCode = doc.getAs[Int]("responseCode").getOrElse(0),
        url = doc.getAs[String]("url").getOrElse(""),
        stats = doc.getAs[Map[String,String]]("stats").getOrElse(Map()),
        website = doc.getAs[String]("website").getOrElse(""),
        differences = doc.getAs[Seq[String]]("differences").getOrElse(Seq.empty[String]),
        status = doc.getAs[String]("status").getOrElse(""),
        isPermanentlyClosed = doc.getAs[Boolean]("isPermanentlyClosed"),
        reviews = doc.getAs[Seq[Review]]("reviews"),
        categories = doc.getAs[Categories]("categories").getOrElse(Categories()),
        lastThirdPartyResponse = doc.getAs[Int]("lastThirdPartyResponse").getOrElse(0),
        hours = doc.getAs[String]("hours").getOrElse(""),
        duplicates = doc.getAs[List[Duplicate]]("duplicates")
      )
    }

  }

  implicit object bsonWriterPin extends BSONDocumentWriter[Pin]{
    implicit val writer = Review.bsonWriterReview
    implicit val categoriesWriter: BSONDocumentWriter[Categories] = Categories.bsonWriterCategories
    implicit val duplicateWriter: BSONDocumentWriter[Duplicate] = Duplicate.bsonWriterDuplicate

    /**
     * Non-optional fields are always written, even when empty or zero. Option fields holding None
     * are left out of the document, and the reader turns that absence back into None, so the
     * absence survives a round trip.
     */
    def write(pin:Pin) = BSONDocument(
      "source" -> pin.source,

      "lat" -> pin.lat,
      "long" -> pin.long,

      "name" -> pin.name,
      "street" -> pin.street,
      "city" -> pin.city,
      "state" -> pin.state,
      "postal" -> pin.postal,
      "phone" -> pin.phone,

      "rating" -> pin.rating,
      "stats" -> pin.stats,

      "distance" -> pin.distance,
      "responseCode" -> pin.responseCode,
      "url" -> pin.url,
      "website" -> pin.website,
      "differences" -> pin.differences,
      "status" -> pin.status,
      "isPermanentlyClosed" -> pin.isPermanentlyClosed,
      "reviews" -> pin.reviews,
      "categories" -> pin.categories,
      "lastThirdPartyResponse" -> pin.lastThirdPartyResponse,
      "hours" -> pin.hours,
      "duplicates" -> pin.duplicates
    )
  }
}

/**
 * In JSON, userName, score and date are required; the four Option fields may be omitted.
 */
case class Review(
                 userName: String,
                 score: Int,
                 date: String,
                 replyUrl: Option[String] = None,
                 reviewId: Option[String] = None,
                 text: Option[String] = None,
                 userImageUrl:Option[String] = None
                 )

object Review{

    /**
     * Reading fails with a JsError if userName, score or date is missing. The optional fields may
     * be absent or null and then become None.
     */
    implicit val readReview:Reads[Review] = (
      (__ \ "userName").read[String] and
      (__ \ "score").read[Int] and
      (__ \ "date").read[String] and
      (__ \ "replyUrl").readNullable[String] and
      (__ \ "reviewId").readNullable[String] and
      (__ \ "text").readNullable[String] and
      (__ \ "userImageUrl").readNullable[String]
      )(Review.apply _)

    implicit val writeReview: OWrites[Review] = (
      (__ \ "userName").write[String] and
      (__ \ "score").write[Int] and
      (__ \ "date").write[String] and
      (__ \ "replyUrl").writeNullable[String] and
      (__ \ "reviewId").writeNullable[String] and
      (__ \ "text").writeNullable[String] and
      (__ \ "userImageUrl").writeNullable[String]
      )(unlift(Review.unapply))

   implicit object bsonReaderReview extends BSONDocumentReader[Review]{
      def read(doc: BSONDocument) = {
       // This reader is more lenient than the JSON Reads about userName, which defaults to "", and
       // date, which defaults to the current time via Joda's DateTime.toString. A stored review
       // without a date therefore gets a new timestamp on each read. A missing score throws
       // IllegalArgumentException.
       new Review(
          userName = doc.getAs[String]("userName").getOrElse(""),
         score = doc.getAs[Int]("score").getOrElse(throw new IllegalArgumentException("must have a score.")),
         date = doc.getAs[String]("date").getOrElse(org.joda.time.DateTime.now.toString),
         replyUrl = doc.getAs[String]("replyUrl"),
         reviewId = doc.getAs[String]("reviewId"),
         text = doc.getAs[String]("text"),
         userImageUrl = doc.getAs[String]("userImageUrl")
       )}
    }

    implicit object bsonWriterReview extends BSONDocumentWriter[Review] {
      /**
       * Option fields that are None are omitted, so readReview and bsonReaderReview read them back
       * as None.
       */
      def write(review:Review) = BSONDocument(
        "userName" -> review.userName,
        "reviewId" -> review.reviewId,
        "score" -> review.score,
        "date" -> review.date,
        "replyUrl" -> review.replyUrl,
        "text" -> review.text,
        "userImageUrl" -> review.userImageUrl
      )
    }
  }

case class CompareStatus(
                         source: String,
                         status: String
                        )

    object CompareStatus{

    implicit val readCompareStatus:Reads[CompareStatus] = (
      (__ \ "source").read[String] and
        (__ \ "status").read[String]
      )(CompareStatus.apply _)

    implicit val writeCompareStatus: OWrites[CompareStatus] = (
      (__ \ "source").write[String] and
        (__ \ "status").write[String]
      )(unlift(CompareStatus.unapply))

    implicit object bsonReaderPinStatus extends BSONDocumentReader[CompareStatus]{
      def read(doc: BSONDocument)= {
        // Missing fields become "" here, whereas the JSON Reads requires both source and status.
        new CompareStatus(
          source = doc.getAs[String]("source").getOrElse(""),
          status = doc.getAs[String]("status").getOrElse("")

        )
      }
    }

  implicit object bsonWriterPinStatus extends BSONDocumentWriter[CompareStatus] {
      def write(compare:CompareStatus) = BSONDocument(
        "source" -> compare.source,
        "status" -> compare.status
      )
    }
}

  /**
   * All three fields have defaults, so Categories() is the empty value that Pin uses when it has
   * no categories.
   */
  case class Categories(categories: List[Map[String,String]] = List(), prettyCategories: List[String] = List() ,differences: Option[Map[String,String]] = None)

  object Categories{

    /**
     * Unlike bsonReaderCategories, JSON reading fails unless both categories and prettyCategories
     * are present; only differences may be absent.
     */
    implicit val readCategory:Reads[Categories] = (
      (__ \ "categories").read[List[Map[String,String]]] and
        (__ \ "prettyCategories").read[List[String]] and
        (__ \ "differences").readNullable[Map[String,String]]
      )(Categories.apply _)

    implicit val writeCategory: OWrites[Categories] = (
      (__ \ "categories").write[List[Map[String,String]]] and
        (__ \ "prettyCategories").write[List[String]] and
        (__ \ "differences").writeNullable[Map[String,String]]
      )(unlift(Categories.unapply))

    implicit object bsonReaderCategories extends BSONDocumentReader[Categories]{
      def read(doc: BSONDocument)= {
        // Missing lists become empty, and a missing differences map stays None rather than
        // becoming empty.
        new Categories(
          categories = doc.getAs[List[Map[String,String]]]("categories").getOrElse(List()) ,
          prettyCategories = doc.getAs[List[String]]("prettyCategories").getOrElse(List()) ,
          differences = doc.getAs[Map[String,String]]("differences")
        )
      }
    }

    implicit object bsonWriterCategories extends BSONDocumentWriter[Categories] {
      def write(category:Categories) = BSONDocument(
        "categories" -> category.categories,
        "prettyCategories" -> category.prettyCategories,
        "differences" -> category.differences
      )
    }
  }

  /**
   * details can hold values of any type, so each direction (JSON in, JSON out, BSON in) needs its
   * own handling of the map below.
   */
  case class Duplicate(id: String, details: Map[String, Any], status: Int)

  object Duplicate{
    import com.li.util.json.Implicits._

    /**
     * The Reads for Map[String, Any] comes from the imported com.li.util.json.Implicits, because
     * Play JSON provides no Reads for Any.
     */
    implicit val readDuplicate:Reads[Duplicate] = (
      (__ \ "id").read[String] and
        (__ \ "details").read[Map[String, Any]] and
        (__ \ "status").read[Int]
      )(Duplicate.apply _)

    /**
     * Keys are kept as they are, and each value is converted on its own by JsonUtil.makeJsonValue.
     * writeDuplicate passes this Writes explicitly for the details field.
     */
    implicit val mapStringAnyWrites: Writes[Map[String, Any]] = new Writes[Map[String,Any]]{
      def writes(m:Map[String, Any]): JsValue = new JsObject(
        m.map((pair: (String, Any)) => pair._1 -> com.li.util.json.JsonUtil.makeJsonValue(pair._2))
      )
    }
    implicit val writeDuplicate: OWrites[Duplicate] = (
      (__ \ "id").write[String] and
        (__ \ "details").write[Map[String, Any]](mapStringAnyWrites) and
        (__ \ "status").write[Int]
      )(unlift(Duplicate.unapply))

    implicit object bsonReaderDuplicate extends BSONDocumentReader[Duplicate]{
      def read(doc: BSONDocument)= {
        new Duplicate(
          id = doc.getAs[String]("id").getOrElse(""),
          details = doc.getAs[Map[String, String]]("details").getOrElse(Map()),
          status = doc.getAs[Int]("status").getOrElse(0)
        )
      }
    }

    implicit object bsonWriterDuplicate extends BSONDocumentWriter[Duplicate] {
      def write(duplicate:Duplicate) = BSONDocument(
        "id" -> duplicate.id,
        "details" -> duplicate.details,
        "status" -> duplicate.status
      )
    }
  }
