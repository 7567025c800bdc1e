// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf

import java.sql.Connection

import anorm.SqlParser
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.domain.description.TypeTable
import fr.aquasys.daeau.installation.domain.pumping.{PumpingLinks, PumpingWithLinks}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormInstallationPumpingDao])
trait InstallationPumpingDao {
  /** The id of the pumping station, when it exists. */
  def get(id: Int): Option[Int]
  def getWithLinks(id: Int): Option[PumpingWithLinks]
  def insert(pumping: PumpingWithLinks, user: String): Int
  def update(pumping: PumpingWithLinks, user: String): Int
  def updateLinks(links: PumpingLinks): Int
  def updateWC(pumping: PumpingWithLinks)(implicit c: Connection): Int
}

/** A pumping station is its row in inst_pompages and its description tables. */
class AnormInstallationPumpingDao @Inject()(database: Database) extends InstallationPumpingDao {
  private val table = TypeTable("inst_pompages")

  override def get(id: Int): Option[Int] = database.withConnection { implicit c => Some(id).filter(table.exists) }

  override def getWithLinks(id: Int): Option[PumpingWithLinks] = database.withConnection { implicit c =>
    table.get(id, SqlParser.int("codeinstallation")).map { case (idStation, d, l) => PumpingWithLinks(idStation, d, l) }
  }

  override def insert(pumping: PumpingWithLinks, user: String): Int = database.withTransaction { implicit c =>
    table.insert(pumping.idStation, Nil, pumping.description, pumping.links)
  }

  override def update(pumping: PumpingWithLinks, user: String): Int = database.withTransaction { implicit c => updateWC(pumping) }

  override def updateLinks(links: PumpingLinks): Int = database.withTransaction { implicit c => table.updateLinks(links.idStation, links.links) }

  override def updateWC(pumping: PumpingWithLinks)(implicit c: Connection): Int = table.update(pumping.idStation, Nil, pumping.description, pumping.links)
}
