// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf

import java.sql.Connection

import anorm.SqlParser
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.domain.capture.{CaptureWithLinks, CaptureLinks}
import fr.aquasys.daeau.installation.domain.description.TypeTable
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormInstallationCaptureDao])
trait InstallationCaptureDao {
  def getWithLinks(id: Int): Option[CaptureWithLinks]
  def insert(capture: CaptureWithLinks): Int
  def update(capture: CaptureWithLinks): Int
  def updateLinks(links: CaptureLinks): Int
  def updateWC(capture: CaptureWithLinks)(implicit c: Connection): Int
}

/** A capture station is its row in inst_captages and its description tables. */
class AnormInstallationCaptureDao @Inject()(database: Database) extends InstallationCaptureDao {
  private val table = TypeTable("inst_captages")

  override def getWithLinks(id: Int): Option[CaptureWithLinks] = database.withConnection { implicit c =>
    table.get(id, SqlParser.int("codeinstallation")).map { case (idStation, d, l) => CaptureWithLinks(idStation, d, l) }
  }

  override def insert(capture: CaptureWithLinks): Int = database.withTransaction { implicit c =>
    table.insert(capture.idStation, Nil, capture.description, capture.links)
  }

  override def update(capture: CaptureWithLinks): Int = database.withTransaction { implicit c => updateWC(capture) }

  override def updateLinks(links: CaptureLinks): Int = database.withTransaction { implicit c => table.updateLinks(links.idStation, links.links) }

  override def updateWC(capture: CaptureWithLinks)(implicit c: Connection): Int = table.update(capture.idStation, Nil, capture.description, capture.links)
}
