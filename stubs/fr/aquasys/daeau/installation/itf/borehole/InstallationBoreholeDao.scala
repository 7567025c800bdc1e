// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf.borehole

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.domain._
import fr.aquasys.daeau.installation.domain.description.DescriptionTable
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormInstallationBoreholeDao])
trait InstallationBoreholeDao {
  def get(id: Int): Option[Borehole]
  def getWithLinks(id: Int): Option[BoreholeWithLinks]
  def getAll: Seq[Borehole]
  def getAllBoreholeAquifers: Seq[BoreholeAquifer]
  def getAllBoreholeUsages: Seq[BoreholeUsage]
  def insert(borehole: BoreholeWithLinks, user: String): Int
  def update(borehole: BoreholeWithLinks, user: String): Int
  def updateLinks(links: BoreholeLinks): Int
  def updateWC(borehole: BoreholeWithLinks)(implicit c: Connection): Int
  def delete(id: Long): Int
}

/** A borehole is its row in inst_forages, its aquifers (inst_forages_aquiferes) and its usages (inst_forages_usages). */
class AnormInstallationBoreholeDao @Inject()(database: Database) extends InstallationBoreholeDao {
  private val boreholes = DescriptionTable[Borehole]("inst_forages", Borehole.columns, Borehole.parser, Borehole.params)
  private val aquifers = DescriptionTable[BoreholeAquifer]("inst_forages_aquiferes", Seq("aquiferCode" -> "codeaquifere"), BoreholeAquifer.parser,
    Macro.toParameters[BoreholeAquifer]())
  private val usages = DescriptionTable[BoreholeUsage]("inst_forages_usages", Seq("usage" -> "codeusage"), BoreholeUsage.parser,
    Macro.toParameters[BoreholeUsage]())

  override def get(id: Int): Option[Borehole] = database.withConnection { implicit c => boreholes.get(id).headOption }

  override def getWithLinks(id: Int): Option[BoreholeWithLinks] = database.withConnection { implicit c =>
    boreholes.get(id).headOption.map(b => BoreholeWithLinks(b, Some(aquifers.get(id)), Some(usages.get(id))))
  }

  override def getAll: Seq[Borehole] = database.withConnection { implicit c =>
    SQL"select * from inst_forages order by codeinstallation".as(Borehole.parser.*)
  }

  override def getAllBoreholeAquifers: Seq[BoreholeAquifer] = database.withConnection { implicit c =>
    SQL"select * from inst_forages_aquiferes order by codeinstallation, codeaquifere".as(BoreholeAquifer.parser.*)
  }

  override def getAllBoreholeUsages: Seq[BoreholeUsage] = database.withConnection { implicit c =>
    SQL"select * from inst_forages_usages order by codeinstallation, codeusage".as(BoreholeUsage.parser.*)
  }

  private def writeLinks(id: Int, aquiferList: Option[Seq[BoreholeAquifer]], usageList: Option[Seq[BoreholeUsage]])(implicit c: Connection): Int =
    aquiferList.map(aquifers.set(id, _)).getOrElse(0) + usageList.map(usages.set(id, _)).getOrElse(0)

  override def insert(borehole: BoreholeWithLinks, user: String): Int = database.withTransaction { implicit c =>
    val inserted = boreholes.set(borehole.borehole.id, Seq(borehole.borehole))
    writeLinks(borehole.borehole.id, borehole.aquifers, borehole.usages)
    inserted
  }

  override def update(borehole: BoreholeWithLinks, user: String): Int = database.withTransaction { implicit c => updateWC(borehole) }

  override def updateWC(borehole: BoreholeWithLinks)(implicit c: Connection): Int = {
    val updated = boreholes.update(borehole.borehole.id, borehole.borehole)
    if (updated > 0) writeLinks(borehole.borehole.id, borehole.aquifers, borehole.usages)
    updated
  }

  override def updateLinks(links: BoreholeLinks): Int = database.withTransaction { implicit c =>
    writeLinks(links.idStation, links.aquifers, links.usages)
  }

  override def delete(id: Long): Int = database.withTransaction { implicit c =>
    SQL"delete from inst_forages_aquiferes where codeinstallation = $id".executeUpdate()
    SQL"delete from inst_forages_usages where codeinstallation = $id".executeUpdate()
    SQL"delete from inst_forages where codeinstallation = $id".executeUpdate()
  }
}
