// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.model.industrialSite.IndustrialSite
import fr.aquasys.utils.InstallationTypeUtil
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormIndustrialSiteDao])
trait IndustrialSiteDao {
  def get(id: Int): Option[IndustrialSite]
  def getAll: Seq[IndustrialSite]
  def getAllInstallationIndusSites: Seq[IndustrialSite]
  def updateIndustrialSite(site: IndustrialSite): Int
  def createIndustrialSite(site: IndustrialSite, id: Int): Int
}

class AnormIndustrialSiteDao @Inject()(database: Database) extends IndustrialSiteDao {
  override def get(id: Int): Option[IndustrialSite] = database.withConnection { implicit c =>
    SQL"select * from inst_sites_indus where codeinstallation = $id".as(IndustrialSite.parser.singleOpt)
  }

  override def getAll: Seq[IndustrialSite] = database.withConnection { implicit c =>
    SQL"select * from inst_sites_indus order by codeinstallation".as(IndustrialSite.parser.*)
  }

  /** The sites of the installations whose type is industrial site. */
  override def getAllInstallationIndusSites: Seq[IndustrialSite] = database.withConnection { implicit c =>
    SQL"""select si.* from inst_sites_indus si inner join aep_installations i on i.codeinstallation = si.codeinstallation
          where i.typeinstallation = ${InstallationTypeUtil.INDUSTRIAL_SITE} order by si.codeinstallation""".as(IndustrialSite.parser.*)
  }

  override def updateIndustrialSite(site: IndustrialSite): Int = database.withConnection { implicit c =>
    SQL"""update inst_sites_indus set siret = ${site.siret}, effectif = ${site.staff}, trancheeffectif = ${site.effectiveTranche},
          icpe = ${site.icpe}, conventionrejet = ${site.dischargeAgreement}, codeactivite = ${site.activityCode},
          codeactivite2 = ${site.activityCode2}, codeactivite3 = ${site.activityCode3}, codeactivite4 = ${site.activityCode4}
          where codeinstallation = ${site.id}""".executeUpdate()
  }

  override def createIndustrialSite(site: IndustrialSite, id: Int): Int = database.withConnection { implicit c =>
    SQL"""insert into inst_sites_indus(codeinstallation, siret, effectif, trancheeffectif, icpe, conventionrejet,
          codeactivite, codeactivite2, codeactivite3, codeactivite4) values ($id, ${site.siret}, ${site.staff},
          ${site.effectiveTranche}, ${site.icpe}, ${site.dischargeAgreement}, ${site.activityCode}, ${site.activityCode2},
          ${site.activityCode3}, ${site.activityCode4})""".executeUpdate()
  }
}
