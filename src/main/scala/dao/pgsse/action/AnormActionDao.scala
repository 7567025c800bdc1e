package dao.pgsse.action

import java.sql.Connection
import javax.inject.Inject

import org.joda.time.DateTime
import anorm.SqlParser.scalar
import play.api.db.Database
import anorm._

/**
  * Implémentation Anorm du DAO Actions
  *
  * @param database Database
  */
class AnormActionDao @Inject()(implicit database:Database) extends ActionDao {

    /**
      * Retourne la liste de toutes les actions liées à un diag
      *
      * @param idDiag Id du diagnostic
      * @return Actions associées
      */
    override def getActions(idDiag:Long): Seq[ActionWithLinks] =
        database.withConnection {
            implicit c => getActionsWC(idDiag)
        }

    /**
      * Retourne la liste de toutes les actions liées à un diag
      *
      * @param idDiag Id du diagnostic
      * @return Actions associées
      */
    override def getActionsWC(idDiag:Long)(implicit c:Connection): Seq[ActionWithLinks] = {
        val actions = SQL"SELECT * FROM pgsse_actions WHERE idDiagnostic=$idDiag".as(Action.parser.*)
        // One doc query runs per action; an action without an id throws here.
        actions.map( act => new ActionWithLinks(act, Some(getActionDocsWC(act.idAction.get))) )
    }

    /**
      * Retourne la liste des documents liés à une action
      *
      * @param idAction Id de l'action
      * @return Liste des documents liés à l'action
      */
    override def getActionDocsWC(idAction:Long)(implicit c:Connection): Seq[ActionDoc] =
        SQL"SELECT * FROM pgsse_actions_doc WHERE idaction=$idAction".as(ActionDoc.parser.*)

    /**
      * Met à jour les documents liés à une action
      *
      * @param idAction Id de l'action
      * @param docs Liste de documents
      * @return Nombre de lignes liées à l'action supprimées ou ajoutées
      */
    override def updateActionDocsWC(idAction:Long, docs:Seq[ActionDoc])(implicit c:Connection): Long = {
        // Docs are replaced wholesale: every row for the action is deleted, then the given list is
        // inserted, so an empty list just clears them. The result adds deleted and inserted
        // counts, e.g. 3 old and 2 new docs give 5.
        val affectedRows = SQL"delete FROM pgsse_actions_doc WHERE idaction=$idAction".executeUpdate()

        affectedRows + (docs map {
            doc => {
                // A doc keeps its own id if it has one; otherwise it gets max+1. Each insert runs
                // before the next max query, so new docs get consecutive ids.
                val idDoc = doc.idDoc.getOrElse(
                    SQL"select coalesce(max(idDoc),0) + 1 from pgsse_actions_doc".as(scalar[Long].single)
                )
                // No column list is given, so the values must follow the table's column order.
                SQL"""insert into pgsse_actions_doc values (
                    $idDoc,
                    $idAction,
                    ${doc.docName},
                    ${doc.description}
                )""".executeUpdate()
            }
        } sum)
    }

    /**
      * Mise à jour des actions correctives liées à un diagnostic
      *
      * @param idDiagnostic Id du diagnostic
      * @param deletedActions Id des actions à supprimer
      * @param addedActions Actions à ajouter
      * @param updatedActions Action à mettre à jour
      * @param user Utilisateur effectuant les modifications
      * @return Nombre de lignes affectées par l'ajout des actions
      */
    override def updateActions(
        idDiagnostic:Long,
        deletedActions:Seq[Long],
        addedActions:Seq[ActionWithLinks],
        updatedActions:Seq[ActionWithLinks],
        user:String): Long =
        // All deletes, updates and inserts commit together; any exception, including a failing
        // get, rolls back the whole batch.
        database.withTransaction { implicit c =>

            // delete
            deletedActions map {
                idAction => {
                    // The action row is deleted only if it belongs to idDiagnostic, but its docs
                    // are cleared by idAction alone.
                    SQL"delete from pgsse_actions where idDiagnostic = $idDiagnostic and idAction = $idAction".executeUpdate()
                    updateActionDocsWC(idAction, Seq())
                }
            } sum

            // update
            updatedActions map {
                // Rows are matched on idAction only, and idDiagnostic is taken from the action,
                // not from the method's parameter.
                action => SQL"""
                    update pgsse_actions set
                        idDiagnostic = ${action.idDiag},
                        idDanger = ${action.idDanger},
                        risque = ${action.risk},
                        localisation = ${action.localisation},
                        typeequipement = ${action.equipmentType},
                        categorie = ${action.category},
                        responsabilite = ${action.responsible},
                        echeance = ${action.deadline},
                        typeintervention = ${action.interventionType},
                        commentaires = ${action.comment},
                        datecorrection = ${action.correctionDate map(_.toDate)},
                        commentairecorrection = ${action.commentCorrection},
                        loginmaj = $user,
                        datemaj = ${DateTime.now().toDate}
                    where idAction = ${action.idAction}
                """.executeUpdate() +
                    updateActionDocsWC(action.idAction.get, action.link_docs.getOrElse(Seq()))
            } sum

            // insert
            addedActions map {
                action => {
                    // Ids are max+1 per action, queried before each insert, e.g. max 7 gives 8
                    // then 9. The same id keys the action's docs.
                    val maxId = SQL"select coalesce(max(idAction),0) + 1 from pgsse_actions".as(scalar[Int].single)
                    SQL"""
                    insert into pgsse_actions (
                        idAction, idDiagnostic, idDanger, datecreation, risque, localisation, typeequipement,
                        categorie, responsabilite, echeance, typeintervention, commentaires, datecorrection,
                        commentairecorrection
                    ) values (
                        $maxId,
                        $idDiagnostic,
                        ${action.idDanger},
                        ${DateTime.now().toDate},
                        ${action.risk},
                        ${action.localisation},
                        ${action.equipmentType},
                        ${action.category},
                        ${action.responsible},
                        ${action.deadline},
                        ${action.interventionType},
                        ${action.comment},
                        ${action.correctionDate map(_.toDate)},
                        ${action.commentCorrection}
                    )
                """.executeUpdate() +
                        updateActionDocsWC(maxId, action.link_docs.getOrElse(Seq()))
                }
            } sum
        }

}
