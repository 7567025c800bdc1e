/*
 * Reads and writes installation event rows in evenements_installations through Anorm SQL on an
 * injected Play Database. Each method opens its own connection and maps rows with the row parsers
 * of the output and domain event types. Only insert runs in a transaction. An event is keyed by
 * installation code plus the number that insert assigns, and update, find and delete select rows
 * by that pair.
 */
package dao.installation.anorms

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.installation.domain.output.InstallationEventOutput
import dao.installation.itf.InstallationEventDao
import fr.aquasys.daeau.installation.domain.InstallationEvent
import dao.installation.domain.input.InstallationEventInput
import org.joda.time.DateTime
import play.api.db.Database

class AnormInstallationEventDao @Inject()( database: Database) extends InstallationEventDao{
  /**
   * Inner join on codeinstallation, so events whose installation has no aep_installations row are
   * left out, and each output row also carries that installation's identifiant.
   */
  override def getAll(): Seq[InstallationEventOutput] = database.withConnection { implicit c =>
    SQL"SELECT evenements_installations.*, aep_installations.identifiant FROM evenements_installations, aep_installations WHERE evenements_installations.codeinstallation = aep_installations.codeinstallation".as(InstallationEventOutput.parser.*)
  }
  override def getEventsByInstallation(code:Long):Seq[InstallationEvent] = database.withConnection { implicit c =>
    SQL"select * from evenements_installations where codeinstallation = $code".as(InstallationEvent.parser.*)
  }

  override def getEventsByInstallations(stationIds: Seq[Long]): Seq[InstallationEvent] = database.withConnection { implicit c =>
    // An empty list skips the query and returns an empty Seq, since an empty IN list is not valid
    // SQL; a connection is still opened.
    if (stationIds.nonEmpty) {
      SQL"select * from evenements_installations where codeinstallation in ($stationIds)".as(InstallationEvent.parser.*)
    } else {
      Seq()
    }
  }

  /**
   * The transaction holds the table lock, the max read and the insert together. The result is
   * (rows inserted, assigned number), so the caller learns the new event's key.
   */
  override def insert(event:InstallationEventInput, user:String):(Int, Int) = database.withTransaction { implicit c =>
    // The event's own updateLogin wins; the user argument is used only when that is None.
    val userMaj = event.updateLogin.getOrElse(user)
    // The number is max+1 over the whole table, not per installation, so it is unique across all
    // installations. Coalesce yields 1 when the table is empty, and the aggregate always returns
    // one row, so get does not fail. The lock, held until the transaction ends, keeps another
    // insert from reading the same max.
    SQL"LOCK TABLE evenements_installations IN EXCLUSIVE MODE".execute()
    val number = SQL"SELECT coalesce(max(numero)+1, 1) FROM evenements_installations".as(scalar[Int].singleOpt).get
    val result = SQL"""INSERT INTO evenements_installations (codeinstallation, numero, dateevenement, ns, commentaires, heureevenement,
                   codecontact, codecampagne, diagnostique, dateecheance, loginmaj, datemaj, type, typecampagne)
            VALUES (
               ${event.code},
               $number,
               ${event.eventDate.map(_.toDate)},
               ${event.ns},
               ${event.comment},
               ${event.eventHour.map(_.toDate)},
               ${event.contactCode},
               ${event.campaignCode},
               ${event.diagnostic},
               ${event.diagnosticDeadline.map(_.toDate)},
               $userMaj,
               ${DateTime.now().toDate},
               ${event.eventType},
               ${event.campaignType}
            )""".executeUpdate()
    (result, number)
  }

  /**
   * The row is matched on code and number, and a count of 0 means nothing matched. loginmaj always
   * takes the user argument and datemaj the current time. codeinstallation and typecampagne keep
   * their stored values.
   */
  override def update(event:InstallationEvent, user:String):Int = database.withConnection { implicit c =>
    SQL"""update evenements_installations set
                  dateevenement=${event.date.map(_.toDate)},
                  ns=${event.ns},
                  commentaires=${event.comment},
                  heureevenement=${event.eventHour.map(_.toDate)},
                  codecontact=${event.contactCode},
                  codecampagne=${event.campaignCode},
                  diagnostique=${event.diagnostic},
                  dateecheance=${event.diagnosticDeadline.map(_.toDate)},
                  loginmaj=$user,
                  datemaj=${DateTime.now().toDate},
                  type=${event.eventType}
                where codeinstallation=${event.code} and numero=${event.number}""".executeUpdate()
  }

  override def find(idStation:Long, eventId:Int):Option[InstallationEvent] = database.withConnection { implicit c =>
    // singleOpt gives None when no row matches and fails if the pair matches more than one row.
    SQL"select * from evenements_installations where codeinstallation = $idStation and numero=$eventId".as(InstallationEvent.parser.singleOpt)
  }

  override def delete(idStation:Long, eventId:Int):Int = database.withConnection { implicit c =>
    // Returns the number of rows deleted, 0 when the pair does not exist.
    SQL"delete from evenements_installations where codeinstallation = $idStation and numero=$eventId".executeUpdate()
  }

  /**
   * Returns the campaign's events whose installation is one of its sites, only if the user with
   * this login is an admin ('1'), last updated the campaign, or is its contact (codeintervenant).
   * If none of these holds, the result is empty.
   */
  override def getCampaignEvent(campaignId: Double, user: String): Seq[InstallationEvent] = database.withConnection { implicit c =>
    SQL"""select evenements_installations.*
          from evenements_installations,
               campagnes_sites,
               campagnes,
               utilisateurs
          where campagnes_sites.codecampagne = campagnes.codecampagne
            and campagnes_sites.codecampagne = $campaignId
            and campagnes_sites.codecampagne = evenements_installations.codecampagne
            and codesite = codeinstallation
            and login=$user
            and (isadmin='1' or campagnes.loginmaj=$user or campagnes.codeintervenant=utilisateurs.codeintervenant::varchar)""".as(InstallationEvent.parser.*)
  }
}
