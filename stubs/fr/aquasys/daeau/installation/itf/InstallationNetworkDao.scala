// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.model.InstallationNetwork
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormInstallationNetworkDao])
trait InstallationNetworkDao {
  def get(id: Int): Option[InstallationNetwork]
  def insert(network: InstallationNetwork, user: String): Int
  def update(network: InstallationNetwork, user: String): Int
}

class AnormInstallationNetworkDao @Inject()(database: Database) extends InstallationNetworkDao {
  override def get(id: Int): Option[InstallationNetwork] = database.withConnection { implicit c =>
    SQL"select * from aep_reseaux where codeinstallation = $id".as(InstallationNetwork.parser.singleOpt)
  }

  override def insert(network: InstallationNetwork, user: String): Int = database.withConnection { implicit c =>
    SQL"""insert into aep_reseaux (codeinstallation, codematiere, codenature, section, longueur)
          values (${network.idStation}, ${network.matter}, ${network.nature}, ${network.section}, ${network.length})""".executeUpdate()
  }

  override def update(network: InstallationNetwork, user: String): Int = database.withConnection { implicit c =>
    SQL"""update aep_reseaux set codematiere = ${network.matter}, codenature = ${network.nature}, section = ${network.section},
          longueur = ${network.length} where codeinstallation = ${network.idStation}""".executeUpdate()
  }
}
