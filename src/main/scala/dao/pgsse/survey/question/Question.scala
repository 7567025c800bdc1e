/*
 * Converts survey question records between database rows and JSON, using a derived Play JSON
 * format and an Anorm parser that reads nine columns by index into a Question. Each field is an
 * Option, so a null column yields None.
 */
package dao.pgsse.survey.question

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.RowParser
import anorm.SqlParser.get
import play.api.libs.json.Format
import anorm.~

object Question {
  
    implicit val format: Format[Question] = Jsonx.formatCaseClass[Question]
    
    // columns are read by position, in the order of the case class fields
    implicit val parser: RowParser[Question] = {
      // Anorm positions start at 1, so the query's first selected column must be the survey id.
      get[Option[Long]](1)~
      get[Option[Long]](2)~
      get[Option[Long]](3)~
      get[Option[String]](4)~
      get[Option[Long]](5)~
      get[Option[Boolean]](6)~
      get[Option[Int]](7)~
      get[Option[String]](8)~ 
      get[Option[Boolean]](9) map {
      // The chained ~ results nest to the left, so this pattern binds the nine values in selection
      // order.
      case idSurvey~idParagraph~idQuestion~description~questionType~obligatory~order~sandreField~inputComment =>
        Question(idSurvey, idParagraph, idQuestion,description,questionType,obligatory, order, sandreField, inputComment)
      }
    }
    
  }

  case class Question(
    
      idSurvey:Option[Long],
      
      idParagraph:Option[Long],

      idQuestion:Option[Long],
    
      description:Option[String],
      
      questionType:Option[Long],

      obligatory: Option[Boolean],
    
      order:Option[Int],
    
      sandreField:Option[String],

      inputComment:Option[Boolean]

)
