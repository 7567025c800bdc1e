// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf

import java.sql.Connection

import anorm.SqlParser
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.domain.lifting.{LiftingWithLinks, LiftingLinks}
import fr.aquasys.daeau.installation.domain.description.TypeTable
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormInstallationLiftingDao])
trait InstallationLiftingDao {
  def getWithLinks(id: Int): Option[LiftingWithLinks]
  def insert(lifting: LiftingWithLinks): Int
  def update(lifting: LiftingWithLinks): Int
  def updateLinks(links: LiftingLinks): Int
  def updateWC(lifting: LiftingWithLinks)(implicit c: Connection): Int
}

/** A lifting station is its row in inst_relevages and its description tables. */
class AnormInstallationLiftingDao @Inject()(database: Database) extends InstallationLiftingDao {
  private val table = TypeTable("inst_relevages")

  override def getWithLinks(id: Int): Option[LiftingWithLinks] = database.withConnection { implicit c =>
    table.get(id, SqlParser.int("codeinstallation")).map { case (idStation, d, l) => LiftingWithLinks(idStation, d, l) }
  }

  override def insert(lifting: LiftingWithLinks): Int = database.withTransaction { implicit c =>
    table.insert(lifting.idStation, Nil, lifting.description, lifting.links)
  }

  override def update(lifting: LiftingWithLinks): Int = database.withTransaction { implicit c => updateWC(lifting) }

  override def updateLinks(links: LiftingLinks): Int = database.withTransaction { implicit c => table.updateLinks(links.idStation, links.links) }

  override def updateWC(lifting: LiftingWithLinks)(implicit c: Connection): Int = table.update(lifting.idStation, Nil, lifting.description, lifting.links)
}
