// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf

import java.sql.Connection

import anorm.SqlParser.{get => column}
import anorm.{NamedParameter, ~}
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.domain.description.TypeTable
import fr.aquasys.daeau.installation.domain.tank.{TankLinks, TankWithLinks}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormInstallationTankDao])
trait InstallationTankDao {
  def getWithLinks(id: Int): Option[TankWithLinks]
  def insert(tank: TankWithLinks): Int
  def update(tank: TankWithLinks): Int
  def updateLinks(links: TankLinks): Int
  def updateWC(tank: TankWithLinks)(implicit c: Connection): Int
}

/** A tank is its row in inst_reservoir_gc and its description tables. */
class AnormInstallationTankDao @Inject()(database: Database) extends InstallationTankDao {
  private val table = TypeTable("inst_reservoir_gc")
  private val parser = column[Int]("codeinstallation") ~ column[Option[Int]]("typereservoir") ~ column[Option[Int]]("nbcuves")

  private def values(tank: TankWithLinks): Seq[NamedParameter] =
    Seq[NamedParameter]("typereservoir" -> tank.tankType, "nbcuves" -> tank.nbTanks)

  override def getWithLinks(id: Int): Option[TankWithLinks] = database.withConnection { implicit c =>
    table.get(id, parser).map { case (idStation ~ tankType ~ nbTanks, d, l) => TankWithLinks(idStation, tankType, nbTanks, d, l) }
  }

  /** Also used by the agricultural tanks, in their transaction. */
  def insertWC(tank: TankWithLinks)(implicit c: Connection): Int = table.insert(tank.idStation, values(tank), tank.description, tank.links)

  override def insert(tank: TankWithLinks): Int = database.withTransaction { implicit c => insertWC(tank) }

  override def update(tank: TankWithLinks): Int = database.withTransaction { implicit c => updateWC(tank) }

  override def updateLinks(links: TankLinks): Int = database.withTransaction { implicit c => table.updateLinks(links.idStation, links.links) }

  override def updateWC(tank: TankWithLinks)(implicit c: Connection): Int = table.update(tank.idStation, values(tank), tank.description, tank.links)
}
