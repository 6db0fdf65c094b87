/*
 * Maps a flat US address-range record between the Zip case class and BSON documents for
 * reactivemongo. Zip holds 36 values, all strings except the two primary address bounds, which are
 * Int. The companion object supplies an implicit reader and writer that reactivemongo picks up
 * whenever a Zip is stored or loaded. The writer emits every field under its own name and the
 * reader looks each one up by that same name, so a written Zip reads back into an equal value. The
 * key strings and the field types must be kept in step across the case class, the reader and the
 * writer.
 */
package com.li.util.address_us

import reactivemongo.bson.{BSONElement, BSONDocument, BSONDocumentWriter, BSONDocumentReader}

// -------------------- main class --------------------------------------------------------------------------
case class Zip(
                code: String,
                plus4: String,
                range: String,
                cityName: String,
                recordType : String,
                carrierRoute: String,
                preDirect: String,
                streetName: String,
                suffix: String,
                postDirect: String,
                addressPrimLowNum: Int,
                addressPrimHighNum: Int,
                addressPrimOddEven: String,
                bldgFirmName: String,
                addressSecAbbr: String,
                addressSecLowNum: String,
                addressSecHighNum: String,
                addressSecOddEven:String,
                zipAddOnLowSector:String,
                zipAddOnLowSegment:String,
                zipAddOnHighSector:String,
                zipAddOnHighSegment:String,
                baseAlternate:String,
                lacsStatus:String,
                govBldgIndicator:String,
                financeNumber:String,
                stateAbbr: String,
                countyFips:String,
                congressionalDistrictNum:String,
                munCityState:String,
                urbCityState:String,
                preferredLastLineKey:String,
                addressPrimLowSegment:String,
                addressPrimHighSegment:String,
                phoneticStreetName: String,
                phoneticCityName: String
                )

// -------------------- complementary object --------------------
object Zip{

  // Every field is required; a missing field makes read throw
  implicit object ZipReader extends BSONDocumentReader[Zip] {
    /**
     * Each lookup uses getAs, which gives None both when the key is absent and when the stored
     * value cannot be turned into the requested type. Calling .get on that None throws, so a
     * document built elsewhere with a number where a string is expected fails here just like a
     * missing key. Nothing here supplies a default value.
     */
    def read(doc: BSONDocument): Zip = {
      val code = doc.getAs[String]("code").get
      val plus4 = doc.getAs[String]("plus4").get
      val range = doc.getAs[String]("range").get
      val cityName = doc.getAs[String]("cityName").get
      val recordType = doc.getAs[String]("recordType").get
      val carrierRoute = doc.getAs[String]("carrierRoute").get
      val preDirect = doc.getAs[String]("preDirect").get
      val streetName = doc.getAs[String]("streetName").get
      val suffix = doc.getAs[String]("suffix").get
      val postDirect = doc.getAs[String]("postDirect").get
      // Only this bound and addressPrimHighNum are read as Int. The writer stores both as BSON
      // integers, so a round trip works. A document holding "100" as a string would fail here.
      val addressPrimLowNum = doc.getAs[Int]("addressPrimLowNum").get
      val addressPrimHighNum = doc.getAs[Int]("addressPrimHighNum").get
      val addressPrimOddEven = doc.getAs[String]("addressPrimOddEven").get
      val bldgFirmName = doc.getAs[String]("bldgFirmName").get
      val addressSecAbbr = doc.getAs[String]("addressSecAbbr").get
      // The secondary bounds are read as String, unlike the primary ones. A document that stores
      // them as numbers fails this lookup, even though the values look numeric.
      val addressSecLowNum = doc.getAs[String]("addressSecLowNum").get
      val addressSecHighNum = doc.getAs[String]("addressSecHighNum").get
      val addressSecOddEven = doc.getAs[String]("addressSecOddEven").get
      val zipAddOnLowSector = doc.getAs[String]("zipAddOnLowSector").get
      val zipAddOnLowSegment = doc.getAs[String]("zipAddOnLowSegment").get
      val zipAddOnHighSector = doc.getAs[String]("zipAddOnHighSector").get
      val zipAddOnHighSegment = doc.getAs[String]("zipAddOnHighSegment").get
      // The fields from here to the end are all plain String reads with no checks on their
      // content. An empty string is accepted and kept as it is.
      val baseAlternate = doc.getAs[String]("baseAlternate").get
      val lacsStatus = doc.getAs[String]("lacsStatus").get
      val govBldgIndicator = doc.getAs[String]("govBldgIndicator").get
      val financeNumber = doc.getAs[String]("financeNumber").get
      val stateAbbr = doc.getAs[String]("stateAbbr").get
      val countyFips = doc.getAs[String]("countyFips").get
      val congressionalDistrictNum = doc.getAs[String]("congressionalDistrictNum").get
      val munCityState = doc.getAs[String]("munCityState").get
      val urbCityState = doc.getAs[String]("urbCityState").get
      val preferredLastLineKey = doc.getAs[String]("preferredLastLineKey").get
      val addressPrimLowSegment = doc.getAs[String]("addressPrimLowSegment").get
      val addressPrimHighSegment = doc.getAs[String]("addressPrimHighSegment").get
      val phoneticStreetName = doc.getAs[String]("phoneticStreetName").get
      // This is the last required key. If the document lacks it, read throws after all the earlier
      // lookups have already succeeded, and no partial Zip is returned.
      val phoneticCityName = doc.getAs[String]("phoneticCityName").get

      // The arguments are positional and must follow the case class parameter order exactly. Most
      // parameters are String, so swapping two neighbours, such as the Low and High segment
      // values, still compiles and silently stores each value in the wrong field.
      Zip(code, plus4, range, cityName, recordType,carrierRoute, preDirect, streetName, suffix, postDirect, addressPrimLowNum,
        addressPrimHighNum, addressPrimOddEven, bldgFirmName, addressSecAbbr, addressSecLowNum,addressSecHighNum,addressSecOddEven,
        zipAddOnLowSector,zipAddOnLowSegment,zipAddOnHighSector,zipAddOnHighSegment,baseAlternate,lacsStatus,govBldgIndicator,financeNumber,
        stateAbbr,countyFips,congressionalDistrictNum,munCityState,urbCityState,preferredLastLineKey,addressPrimLowSegment,
        addressPrimHighSegment,phoneticStreetName,phoneticCityName)
    }
  }

  /**
   * Each key written here must match the key read in ZipReader. Renaming one side alone leaves
   * documents that this writer produces but the reader rejects.
   */
  implicit object ZipWriter extends BSONDocumentWriter[Zip] {
    /**
     * BSONElement.converted pairs each key with its value through the implicit BSON writer for
     * that value's type. Strings become BSON strings and the two Int bounds become BSON integers.
     * The elements appear in the document in the order they are listed here.
     */
    def write(zip: Zip): BSONDocument = BSONDocument(
      BSONElement.converted("code" -> zip.code),
      BSONElement.converted("plus4" -> zip.plus4),
      BSONElement.converted("range" -> zip.range),
      BSONElement.converted("cityName" -> zip.cityName),
      BSONElement.converted("recordType" -> zip.recordType),
      BSONElement.converted("carrierRoute" -> zip.carrierRoute),
      BSONElement.converted("preDirect" -> zip.preDirect),
      BSONElement.converted("streetName" -> zip.streetName),
      BSONElement.converted("suffix" -> zip.suffix),
      BSONElement.converted("postDirect" -> zip.postDirect),
      BSONElement.converted("addressPrimLowNum" -> zip.addressPrimLowNum),
      BSONElement.converted("addressPrimHighNum" -> zip.addressPrimHighNum),
      BSONElement.converted("addressPrimOddEven" -> zip.addressPrimOddEven),
      BSONElement.converted("bldgFirmName" -> zip.bldgFirmName),
      BSONElement.converted("addressSecAbbr" -> zip.addressSecAbbr),
      BSONElement.converted("addressSecLowNum" -> zip.addressSecLowNum),
      BSONElement.converted("addressSecHighNum" -> zip.addressSecHighNum),
      BSONElement.converted("addressSecOddEven" -> zip.addressSecOddEven),
      BSONElement.converted("zipAddOnLowSector" -> zip.zipAddOnLowSector),
      BSONElement.converted("zipAddOnLowSegment" -> zip.zipAddOnLowSegment),
      BSONElement.converted("zipAddOnHighSector" -> zip.zipAddOnHighSector),
      BSONElement.converted("zipAddOnHighSegment" -> zip.zipAddOnHighSegment),
      BSONElement.converted("baseAlternate" -> zip.baseAlternate),
      BSONElement.converted("lacsStatus" -> zip.lacsStatus),
      BSONElement.converted("govBldgIndicator" -> zip.govBldgIndicator),
      BSONElement.converted("financeNumber" -> zip.financeNumber),
      BSONElement.converted("stateAbbr" -> zip.stateAbbr),
      BSONElement.converted("countyFips" -> zip.countyFips),
      BSONElement.converted("congressionalDistrictNum" -> zip.congressionalDistrictNum),
      BSONElement.converted("munCityState" -> zip.munCityState),
      BSONElement.converted("urbCityState" -> zip.urbCityState),
      BSONElement.converted("preferredLastLineKey" -> zip.preferredLastLineKey),
      BSONElement.converted("addressPrimLowSegment" -> zip.addressPrimLowSegment),
      BSONElement.converted("addressPrimHighSegment" -> zip.addressPrimHighSegment),
      BSONElement.converted("phoneticStreetName" -> zip.phoneticStreetName),
      BSONElement.converted("phoneticCityName" -> zip.phoneticCityName)
    )
  }
}
