// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.anorms

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.daeau.agri_mobile.survey.domain.InstallationWithGeo
import fr.aquasys.daeau.installation.domain.output.InstallationsOutput
import fr.aquasys.daeau.installation.domain.{InstallationLinks, InstallationWithLinks}
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.installation.model.{AAC, Installation, InstallationLight, InstallationType}
import fr.aquasys.daeau.station.domain.input.GetAllQueryParams
import fr.aquasys.daeau.station.links.contributor.StationContributorLink
import javax.inject.Inject
import play.api.db.Database

class AnormInstallationDao @Inject()(database: Database) extends InstallationDao {

  /** The filter on the ids, whose values bind as the parameter ids (idsParameter). */
  private def idsFilter(ids: Option[Seq[Long]], column: String = "codeinstallation"): String = ids match {
    case Some(Seq()) => " and false"
    case Some(_) => s" and $column in ({ids})"
    case None => ""
  }

  private def idsParameter(ids: Option[Seq[Long]]): NamedParameter = "ids" -> ids.getOrElse(Nil)

  override def getAllLight(queryParams: Option[GetAllQueryParams], ids: Option[Seq[Long]] = None): Seq[InstallationLight] =
    database.withConnection { implicit c =>
      SQL(s"select * from aep_installations where true ${idsFilter(ids)} order by codeinstallation").on(idsParameter(ids))
        .as(InstallationLight.parser.*)
    }

  override def getAllLight(ids: Seq[Long]): Seq[InstallationLight] = getAllLight(None, Some(ids))

  /** Installations with the contributor of each type (administrator, operator) whose link is open now. */
  private def outputs(where: String, ids: Option[Seq[Long]], administratorCode: Option[String], operatorCode: Option[String]): Seq[InstallationsOutput] =
    database.withConnection { implicit c =>
      val adm = administratorCode.map(_.toInt)
      val op = operatorCode.map(_.toInt)
      SQL(s"""select i.*, adm.codeintervenant administratorid, adm.nom administratorname, op.codeintervenant operatorid, op.nom operatorname
            from aep_installations i
            left join (select distinct on (l.codeinstallation) l.codeinstallation, it.codeintervenant, it.nom
                from lien_installations_intervenants l join intervenants it on it.codeintervenant = l.codeintervenant
                where l.typeintervenant = {adm} and (l.datefin is null or l.datefin >= now())
                order by l.codeinstallation, l.datedebut desc) adm on adm.codeinstallation = i.codeinstallation
            left join (select distinct on (l.codeinstallation) l.codeinstallation, it.codeintervenant, it.nom
                from lien_installations_intervenants l join intervenants it on it.codeintervenant = l.codeintervenant
                where l.typeintervenant = {op} and (l.datefin is null or l.datefin >= now())
                order by l.codeinstallation, l.datedebut desc) op on op.codeinstallation = i.codeinstallation
            where true $where ${idsFilter(ids, "i.codeinstallation")} order by i.codeinstallation""")
        .on("adm" -> adm, "op" -> op, idsParameter(ids)).as(InstallationsOutput.parser.*)
    }

  override def getAll(queryParams: Option[GetAllQueryParams], ids: Option[Seq[Long]], administratorCode: Option[String],
                      operatorCode: Option[String]): Seq[InstallationsOutput] = outputs("", ids, administratorCode, operatorCode)

  override def getListSpecific(administratorCode: Option[String], operatorCode: Option[String]): Seq[InstallationsOutput] =
    outputs("", None, administratorCode, operatorCode)

  override def getAllWithLinks(ids: Seq[Long]): Seq[InstallationWithLinks] = database.withConnection { implicit c =>
    val installations = SQL(s"select * from aep_installations where true ${idsFilter(Some(ids))} order by codeinstallation")
      .on(idsParameter(Some(ids))).as(Installation.parser.*)
    val links = contributors(ids).groupBy(_.idStation)
    installations.map(i => new InstallationWithLinks(i, Some(links.getOrElse(i.id, Nil))))
  }

  private def contributors(ids: Seq[Long])(implicit c: Connection): Seq[StationContributorLink] =
    SQL(s"select * from lien_installations_intervenants where true ${idsFilter(Some(ids))} order by datedebut")
      .on(idsParameter(Some(ids))).as(StationContributorLink.parser.*)

  override def getAllByIds(ids: Seq[Long], administratorCode: Option[String], operatorCode: Option[String]): Seq[InstallationsOutput] =
    outputs("", Some(ids), administratorCode, operatorCode)

  private val located = " and x is not null and y is not null"

  override def getAllWithGeoOutput: Seq[InstallationsOutput] = outputs(located, None, None, None)

  override def getAllWithGeoOutputByIds(ids: Seq[Long]): Seq[InstallationsOutput] = outputs(located, Some(ids), None, None)

  override def getAllInstallationWithGeo: Seq[InstallationWithGeo] = database.withConnection { implicit c =>
    SQL"select * from aep_installations where true #$located order by codeinstallation".as(InstallationWithGeo.parser.*)
  }

  override def getAllBssCode: Seq[String] = database.withConnection { implicit c =>
    SQL"select identifiant from aep_installations where identifiant is not null order by identifiant".as(scalar[String].*)
  }

  override def getInstallationWithGeoFromIdExploitation(idExploitation: Int): Seq[InstallationWithGeo] = database.withConnection { implicit c =>
    SQL"""select i.* from aep_installations i join exploitations_points_prelevement p on p.codeinstallation = i.codeinstallation
          where p.idexploitation = $idExploitation #$located order by i.codeinstallation"""
      .as(InstallationWithGeo.parser.*)
  }

  override def get(id: Long): Option[Installation] = database.withConnection { implicit c =>
    SQL"select * from aep_installations where codeinstallation = $id".as(Installation.parser.singleOpt)
  }

  override def getWithLinks(id: Long): Option[InstallationWithLinks] = getAllWithLinks(Seq(id)).headOption

  override def exists(code: String): Boolean = database.withConnection { implicit c =>
    SQL"select exists (select codeinstallation from aep_installations where identifiant = $code)".as(scalar[Boolean].single)
  }

  override def insert(i: InstallationWithLinks): (Long, Int) = database.withTransaction { implicit c =>
    val id = SQL"""insert into aep_installations (identifiant, nom, typeinstallation, codecommune, adresse, x, y, typeprojection,
                   datecreation, codeetat, codeexploitation, datereception, numerodeclaration, zoneinondable, originedonnees,
                   jobexecutionid, statut, idsecteur, codecontact)
                   values (${i.code}, ${i.name}, ${i.installationType}, ${i.townCode}, ${i.address}, ${i.x}, ${i.y}, ${i.projection},
                   ${i.creationDate.map(_.toDate)}, ${i.stateCode}, ${i.exploitationCode}, ${i.receptionDate.map(_.toDate)},
                   ${i.declarationNumber}, ${i.floodZone}, ${i.dataOrigin}, ${i.jobExecutionId}, ${i.status}, ${i.sectorId},
                   ${i.contactCode}) returning codeinstallation""".as(scalar[Long].single)
    updateLinksWC(InstallationLinks(id, i.link_contributors))
    (id, 1)
  }

  override def update(installation: InstallationWithLinks): Int = database.withTransaction { implicit c => updateWC(installation) }

  override def updateWC(i: InstallationWithLinks)(implicit c: Connection): Int = {
    val res = SQL"""update aep_installations set identifiant = ${i.code}, nom = ${i.name}, typeinstallation = ${i.installationType},
                   codecommune = ${i.townCode}, adresse = ${i.address}, x = ${i.x}, y = ${i.y}, typeprojection = ${i.projection},
                   datecreation = ${i.creationDate.map(_.toDate)}, codeetat = ${i.stateCode}, codeexploitation = ${i.exploitationCode},
                   datereception = ${i.receptionDate.map(_.toDate)}, numerodeclaration = ${i.declarationNumber},
                   zoneinondable = ${i.floodZone}, originedonnees = ${i.dataOrigin}, jobexecutionid = ${i.jobExecutionId},
                   statut = ${i.status}, idsecteur = ${i.sectorId}, codecontact = ${i.contactCode}
                   where codeinstallation = ${i.id}""".executeUpdate()
    if (res > 0) updateLinksWC(InstallationLinks(i.id.get, i.link_contributors))
    res
  }

  /** Replaces each list given; returns the number of link rows written. */
  private def updateLinksWC(links: InstallationLinks)(implicit c: Connection): Int = links.link_contributors match {
    case Some(contributors) =>
      SQL"delete from lien_installations_intervenants where codeinstallation = ${links.idStation}".executeUpdate()
      contributors.map(l => SQL"""insert into lien_installations_intervenants (codeinstallation, codeintervenant, datedebut,
                   datefin, typeintervenant, referenceinterne) values (${links.idStation}, ${l.contributorCode},
                   ${l.startDate.map(_.toDate)}, ${l.endDate.map(_.toDate)}, ${l.contributorType}, ${l.internalReference})"""
        .executeUpdate()).sum
    case None => 0
  }

  override def updateLinks(links: InstallationLinks): Int = database.withTransaction { implicit c => updateLinksWC(links) }

  override def delete(id: Int): Int = database.withTransaction { implicit c =>
    SQL"delete from lien_installations_intervenants where codeinstallation = $id".executeUpdate()
    SQL"delete from aep_installations where codeinstallation = $id".executeUpdate()
  }

  override def updateContact(user: String, id: Int, contactCode: Option[Int]): Int = database.withConnection { implicit c =>
    SQL"update aep_installations set codecontact = $contactCode where codeinstallation = $id".executeUpdate()
  }

  override def updateLocalisation(user: String, id: Int, x: Double, y: Double, projection: Double): Int =
    database.withConnection { implicit c =>
      SQL"update aep_installations set x = $x, y = $y, typeprojection = ${projection.toInt} where codeinstallation = $id".executeUpdate()
    }

  /** Moves the analyses and contributor links of fromId to toId, then deletes fromId; returns the rows changed. */
  override def mergeInstallation(fromId: Int, toId: Int, user: String): Int = database.withTransaction { implicit c =>
    SQL"update inst_analyses set codeinstallation = $toId where codeinstallation = $fromId".executeUpdate() +
      SQL"update lien_installations_intervenants set codeinstallation = $toId where codeinstallation = $fromId".executeUpdate() +
      SQL"delete from aep_installations where codeinstallation = $fromId".executeUpdate()
  }

  override def changeBssCode(id: Int, newCode: Option[String], previousCode: String, user: String): Int =
    database.withConnection { implicit c =>
      SQL"""update aep_installations set identifiant = $newCode
            where codeinstallation = $id and coalesce(identifiant, '') = $previousCode""".executeUpdate()
    }

  override def getInstallationTypes: Seq[InstallationType] = database.withConnection { implicit c =>
    SQL"select * from aep_installations_types order by typeinstallation".as(InstallationType.parser.*)
  }

  override def updateInstallationTypes(types: Seq[InstallationType]): Int = database.withTransaction { implicit c =>
    types.map { t =>
      val updated = SQL"update aep_installations_types set libelle = ${t.label} where typeinstallation = ${t.code}".executeUpdate()
      if (updated > 0) updated
      else SQL"insert into aep_installations_types (typeinstallation, libelle) values (${t.code}, ${t.label})".executeUpdate()
    }.sum
  }

  override def getAllAAC: Seq[AAC] = database.withConnection { implicit c =>
    SQL"select * from aac order by code".as(AAC.parser.*)
  }

  override def getAllContributorLink: Seq[StationContributorLink] = database.withConnection { implicit c =>
    SQL"select * from lien_installations_intervenants order by codeinstallation, datedebut".as(StationContributorLink.parser.*)
  }
}
