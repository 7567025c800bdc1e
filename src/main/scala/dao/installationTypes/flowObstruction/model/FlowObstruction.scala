/*
 * Models a flow obstruction installation record, read from a SQL row and exchanged as JSON. The
 * Anorm parser reads 23 nullable columns, each into the matching field of the case class. The Play
 * JSON format serialises the same class. Rows go through `parser` into `FlowObstruction` values,
 * and those values go through `format` to JSON, with no state shared between the two.
 */
package dao.installationTypes.flowObstruction.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Every field is an Option, so a row or JSON document with any value absent still builds an
 * instance, with None in that field.
 */
case class FlowObstruction (
                            id: Option[Int],
                            validityDate: Option[DateTime],
                            usageCode: Option[Int],
                            typeCode: Option[Int],
                            statusCode: Option[Int],
                            fallHeightCode: Option[Int],
                            validityCode: Option[Int],
                            flowDeviceCode: Option[Int],
                            obstructionSubType: Option[Double],
                            navigationCrossingCode: Option[Double],
                            fishCrossingCode: Option[Double],
                            biefCode: Option[Double],
                            heightCode: Option[Double],
                            watershed1: Option[Double],
                            watershed2: Option[Double],
                            watershed3: Option[Double],
                            watershed4: Option[Double],
                            river: Option[String],
                            hydroCode: Option[String],
                            watermassCode: Option[String],
                            referenceWork: Option[Boolean],
                            codeMobileElements: Option[Double],
                            crossingNotes: Option[String]
                          )

object FlowObstruction {
  val parser: RowParser[FlowObstruction] = {
      // Each `get[Option[T]]` gives None for SQL NULL, but the whole row fails to parse if a named
      // column is missing from the result set or cannot be read as T.
      get[Option[Int]]("codeinstallation") ~
      get[Option[DateTime]]("datevalidite") ~
      get[Option[Int]]("codeusage") ~
      get[Option[Int]]("codetype") ~
      get[Option[Int]]("codestatut") ~
      get[Option[Int]]("codehauteurchute") ~
      get[Option[Int]]("codevalidite") ~
      get[Option[Int]]("codedispositifecoulement") ~
      get[Option[Double]]("soustypeobstacle") ~
      get[Option[Double]]("codefranchissementnaviguation") ~
      get[Option[Double]]("codefranchissementpiscicole") ~
      get[Option[Double]]("codebief") ~
      get[Option[Double]]("hauteurchute") ~
      get[Option[Double]]("bassinversant1") ~
      get[Option[Double]]("bassinversant2") ~
      get[Option[Double]]("bassinversant3") ~
      get[Option[Double]]("bassinversant4") ~
      get[Option[String]]("riviere") ~
      get[Option[String]]("code_hydro") ~
      get[Option[String]]("code_me") ~
      get[Option[Boolean]]("ouvragereference") ~
      get[Option[Double]]("codeelementsmobile") ~
      get[Option[String]]("notesfranchissement") map {
      // Because `~` nests pairs to the left, this pattern must name values in exactly the order of
      // the `get` calls above.
      case id ~ validityDate ~ usageCode ~ typeCode ~ statusCode ~ fallHeightCode ~ validityCode ~
        flowDeviceCode ~ obstructionSubType ~ navigationCrossingCode ~fishCrossingCode ~ biefCode ~ heightCode ~
        watershed1 ~ watershed2 ~ watershed3 ~ watershed4 ~ river ~ hydroCode ~ watermassCode ~ referenceWork ~
        codeMobileElements ~ crossingNotes =>
        // Arguments are positional, so swapping two neighbours of the same type, such as
        // `fallHeightCode` and `validityCode`, would still compile but fill the wrong fields.
        FlowObstruction(id, validityDate, usageCode, typeCode, statusCode, fallHeightCode, validityCode, flowDeviceCode,
          obstructionSubType, navigationCrossingCode, fishCrossingCode, biefCode, heightCode, watershed1, watershed2,
          watershed3, watershed4, river, hydroCode, watermassCode, referenceWork, codeMobileElements, crossingNotes)
    }
  }

  /**
   * Jsonx is used because its macro handles case classes with more than 22 fields, and this one
   * has 23. JSON keys are the Scala field names, not the SQL column names.
   */
  implicit val format: Format[FlowObstruction] = Jsonx.formatCaseClass[FlowObstruction]
}
