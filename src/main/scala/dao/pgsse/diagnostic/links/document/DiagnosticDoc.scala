/*
 * Holds a record of nine optional fields and converts it from a database row through an Anorm
 * parser, and to and from JSON through a generated Play format.
 */
package dao.pgsse.diagnostic.links.document

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * idDiagnostic has no default, so callers must pass it, even as None; the other eight fields
 * default to None.
 */
case class DiagnosticDoc(idDiagnostic: Option[Long],
												 lexId: Option[Long] = None,
                         otherDocName: Option[String] = None,
                         existing: Option[Boolean] = None,
                         date: Option[DateTime] = None,
                         relevance: Option[Long] = None,
                         updateDate: Option[DateTime] = None,
                         updateLogin: Option[String] = None,
                         comment: Option[String] = None)

object DiagnosticDoc {
	/**
	 * JSON keys follow these Scala field names, not the database column names the parser reads.
	 */
	implicit val format: Format[DiagnosticDoc] = Jsonx.formatCaseClass[DiagnosticDoc]
	val parser:RowParser[DiagnosticDoc] = {
		// Each column is read by name as an Option, so a SQL null becomes None, while a missing
		// column makes the row parse fail.
		SqlParser.get[Option[Long]]("idDiagnostic") ~
		SqlParser.get[Option[Long]]("lexique") ~
  	SqlParser.get[Option[String]]("autreNomDocument") ~
		SqlParser.get[Option[Boolean]]("existant") ~
  	SqlParser.get[Option[DateTime]]("datedocument") ~
		SqlParser.get[Option[Long]]("pertinence") ~
		SqlParser.get[Option[DateTime]]("datemaj") ~
		SqlParser.get[Option[String]]("loginmaj") ~
		SqlParser.get[Option[String]]("commentaire") map {
			// The pattern order must match the chain above; swapping two columns of the same type,
			// such as date and updateDate, would still compile but assign the wrong values.
			case idDiagnostic ~ lexId ~ otherDocName ~ existing ~ date ~
						relevance ~ updateDate ~ updateLogin ~ comment =>
				DiagnosticDoc(idDiagnostic, lexId, otherDocName, existing, date,
											relevance, updateDate, updateLogin, comment)
		}
	}
}
