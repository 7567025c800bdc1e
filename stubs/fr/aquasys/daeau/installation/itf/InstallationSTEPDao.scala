// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.domain.STEP.{STEPLinks, STEPWithLinks}
import fr.aquasys.daeau.installation.links.STEP.collectionBasins.CollectionBasin
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormInstallationSTEPDao])
trait InstallationSTEPDao {
  def get(id: Int): Option[STEPWithLinks]
  def getWithLinks(id: Int): Option[STEPWithLinks]
  def insert(step: STEPWithLinks, user: String): Int
  def update(step: STEPWithLinks, user: String): Int
  def updateWC(step: STEPWithLinks)(implicit c: Connection): Int
  def updateLinks(links: STEPLinks): Int
}

/** inst_step holds the STEP record, inst_step_bassins its basins. No column records the user. */
class AnormInstallationSTEPDao @Inject()(database: Database) extends InstallationSTEPDao {
  private def getWC(id: Int)(implicit c: Connection): Option[STEPWithLinks] =
    SQL"select * from inst_step where codeinstallation = $id".as(STEPWithLinks.parser.singleOpt)

  override def get(id: Int): Option[STEPWithLinks] = database.withConnection { implicit c => getWC(id) }

  override def getWithLinks(id: Int): Option[STEPWithLinks] = database.withConnection { implicit c =>
    getWC(id).map(_.copy(link_basins = Some(
      SQL"select * from inst_step_bassins where codeinstallation = $id order by codebassin".as(CollectionBasin.parser.*))))
  }

  override def insert(step: STEPWithLinks, user: String): Int = database.withTransaction { implicit c =>
    SQL"insert into inst_step(codeinstallation, typerejet) values (${step.idStation}, ${step.rejectType})".executeUpdate() +
      updateLinksWC(step.links)
  }

  override def update(step: STEPWithLinks, user: String): Int = database.withTransaction { implicit c => updateWC(step) }

  override def updateWC(step: STEPWithLinks)(implicit c: Connection): Int =
    SQL"update inst_step set typerejet = ${step.rejectType} where codeinstallation = ${step.idStation}".executeUpdate() +
      updateLinksWC(step.links)

  override def updateLinks(links: STEPLinks): Int = database.withTransaction { implicit c => updateLinksWC(links) }

  /** Replaces the basins of the STEP when the links carry them; returns the number of basins written. */
  private def updateLinksWC(links: STEPLinks)(implicit c: Connection): Int = links.link_basins match {
    case Some(basins) =>
      SQL"delete from inst_step_bassins where codeinstallation = ${links.idStation}".executeUpdate()
      basins.map(basin =>
        SQL"insert into inst_step_bassins(codeinstallation, codebassin) values (${links.idStation}, ${basin.code})".executeUpdate()).sum
    case None => 0
  }
}
