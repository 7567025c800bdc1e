// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.survey.domain.InstallationWithGeo
import fr.aquasys.daeau.installation.anorms.AnormInstallationDao
import fr.aquasys.daeau.installation.domain.output.InstallationsOutput
import fr.aquasys.daeau.installation.domain.{InstallationLinks, InstallationWithLinks}
import fr.aquasys.daeau.installation.model.{AAC, Installation, InstallationLight, InstallationType}
import fr.aquasys.daeau.station.domain.input.GetAllQueryParams
import fr.aquasys.daeau.station.links.contributor.StationContributorLink

/** Installations (aep_installations) and their links. Ids given as None mean every installation. */
@ImplementedBy(classOf[AnormInstallationDao])
trait InstallationDao {
  def getAllLight(queryParams: Option[GetAllQueryParams], ids: Option[Seq[Long]] = None): Seq[InstallationLight]
  def getAllLight(ids: Seq[Long]): Seq[InstallationLight]
  def getAll(queryParams: Option[GetAllQueryParams], ids: Option[Seq[Long]], administratorCode: Option[String],
             operatorCode: Option[String]): Seq[InstallationsOutput]
  def getListSpecific(administratorCode: Option[String], operatorCode: Option[String]): Seq[InstallationsOutput]
  def getAllWithLinks(ids: Seq[Long]): Seq[InstallationWithLinks]
  def getAllByIds(ids: Seq[Long], administratorCode: Option[String], operatorCode: Option[String]): Seq[InstallationsOutput]
  def getAllWithGeoOutput: Seq[InstallationsOutput]
  def getAllWithGeoOutputByIds(ids: Seq[Long]): Seq[InstallationsOutput]
  def getAllInstallationWithGeo: Seq[InstallationWithGeo]
  def getAllBssCode: Seq[String]
  def getInstallationWithGeoFromIdExploitation(idExploitation: Int): Seq[InstallationWithGeo]
  def get(id: Long): Option[Installation]
  def getWithLinks(id: Long): Option[InstallationWithLinks]
  def exists(code: String): Boolean
  def insert(installation: InstallationWithLinks): (Long, Int)
  def update(installation: InstallationWithLinks): Int
  def updateWC(installation: InstallationWithLinks)(implicit c: Connection): Int
  def updateLinks(links: InstallationLinks): Int
  def delete(id: Int): Int
  def updateContact(user: String, id: Int, contactCode: Option[Int]): Int
  def updateLocalisation(user: String, id: Int, x: Double, y: Double, projection: Double): Int
  def mergeInstallation(fromId: Int, toId: Int, user: String): Int
  def changeBssCode(id: Int, newCode: Option[String], previousCode: String, user: String): Int
  def getInstallationTypes: Seq[InstallationType]
  def updateInstallationTypes(types: Seq[InstallationType]): Int
  def getAllAAC: Seq[AAC]
  def getAllContributorLink: Seq[StationContributorLink]
}
