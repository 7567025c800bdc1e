/*
 * Bundles an action record with its optional linked documents in one immutable case class whose
 * every field is optional. The secondary constructor copies the sixteen fields of an Action and
 * attaches the document list, and the companion object supplies the implicit JSON format.
 */
package dao.pgsse.action

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Every field defaults to None, so callers can name only the fields they have.
 */
case class ActionWithLinks (idAction : Option[Long] = None,
                            idDiag : Option[Long] = None,
                            idDanger : Option[Long] = None,
                            creationDate : Option[DateTime] = None,
                            risk : Option[Long] = None,
                            localisation : Option[Long] = None,
                            equipmentType : Option[Long] = None,
                            category : Option[Long] = None,
                            responsible : Option[Long] = None,
                            deadline : Option[Int] = None,
                            interventionType : Option[Long] = None,
                            comment : Option[String] = None,
                            correctionDate : Option[DateTime] = None,
                            commentCorrection : Option[String] = None,
                            updateLogin : Option[String] = None,
                            updateDate : Option[DateTime] = None,
                            link_docs : Option[Seq[ActionDoc]] = None) {
  /**
   * Arguments pass by position, so swapping two same-typed fields such as risk and localisation
   * would still compile but mislabel data.
   */
  def this(action: Action, link_docs : Option[Seq[ActionDoc]]) =
    this(action.idAction, action.idDiag, action.idDanger, action.creationDate,
      action.risk, action.localisation, action.equipmentType, action.category, action.responsible,
      action.deadline, action.interventionType, action.comment, action.correctionDate, action.commentCorrection,
      action.updateLogin, action.updateDate, link_docs)
}

object ActionWithLinks {
  /**
   * Derived from the case class fields; DateTime fields resolve their format through the wildcard
   * DateTimeFormatUtil import.
   */
  implicit val format: Format[ActionWithLinks] = Jsonx.formatCaseClass[ActionWithLinks]
}
