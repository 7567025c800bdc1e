// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf

import java.sql.Connection

import anorm.SqlParser
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.domain.treatment.TreatmentWithLinks
import fr.aquasys.daeau.installation.domain.description.TypeTable
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormInstallationTreatmentDao])
trait InstallationTreatmentDao {
  def get(id: Int): Option[TreatmentWithLinks]
  def insert(treatment: TreatmentWithLinks, user: String): Int
  def update(treatment: TreatmentWithLinks, user: String): Int
  def updateWC(treatment: TreatmentWithLinks)(implicit c: Connection): Int
}

/** A treatment station is its row in inst_traitements and its description tables. */
class AnormInstallationTreatmentDao @Inject()(database: Database) extends InstallationTreatmentDao {
  private val table = TypeTable("inst_traitements")

  override def get(id: Int): Option[TreatmentWithLinks] = database.withConnection { implicit c =>
    table.get(id, SqlParser.int("codeinstallation")).map { case (idStation, d, l) => TreatmentWithLinks(idStation, d, l) }
  }

  override def insert(treatment: TreatmentWithLinks, user: String): Int = database.withTransaction { implicit c =>
    table.insert(treatment.idStation, Nil, treatment.description, treatment.links)
  }

  override def update(treatment: TreatmentWithLinks, user: String): Int = database.withTransaction { implicit c => updateWC(treatment) }

  override def updateWC(treatment: TreatmentWithLinks)(implicit c: Connection): Int = table.update(treatment.idStation, Nil, treatment.description, treatment.links)
}
