/*
 * Builds the paged network table as one SQL query run by InstallationTableSQL.tableLines with
 * NetworkTableLine.parser. The query joins filter fragments, the base table, contributor joins and
 * the network joins. The installation type filter comes from the input, and the network search
 * fragment is added only when a search value is set.
 */
package dao.installationTypes.network.dao

import dao.installationTypes.network.model.{NetworkTableInput, NetworkTableLine}
import fr.aquasys.utils.InstallationTypeUtil
import javax.inject.Inject
import play.api.db.Database
import util.{InstallationSQLUtil, InstallationTableSQL}
import util.InstallationTableSQL.SqlPart

class AnormNetworkTableDao @Inject()(database: Database) extends NetworkTableDao {

  override def getNetworkTable(input: NetworkTableInput, administratorCode: Option[String] = None, operatorCode: Option[String] = None,
                               allowedStations: Seq[Int] = Seq(), habilitations: String = ""): (Seq[NetworkTableLine], Int) = {
    database.withConnection { implicit c =>
      val criterias =
        InstallationTableSQL.criterias(input.city, input.installationType, input.dataOrigin, input.withoutCode, input.status,
          input.filterIds, allowedStations, habilitations, input.referentIds, input.operatorIds) ++
          input.searchValue.map(searchValue => SqlPart(InstallationSQLUtil.installationSearchSQL(searchValue, InstallationTypeUtil.NETWORK)))

      val tables =
        // The left join keeps installations without an aep_reseaux row, with empty network
        // columns. UDI codes are aggregated per installation in a subquery, so codes B and A give
        // "A,B" on one row. The administrator and operator columns the select reads are declared
        // by none of the literal joins; the contributorJoins parts precede them.
        SqlPart("from aep_installations i") +: InstallationTableSQL.contributorJoins(administratorCode, operatorCode) :+ SqlPart("""
                left join aep_reseaux ar on (ar.codeinstallation = i.codeinstallation)
                left join (select codeinstallation, STRING_AGG(codeudi, ',' order by codeudi) udis
                    from lien_reseaux_udi group by codeinstallation) lienResUdi on (lienResUdi.codeinstallation = i.codeinstallation)
                left join communes com on (com.codecommune = i.codecommune)
                WHERE true
           """)

      // Matter and nature codes are cast to integer and turned into labels by getSandreLabel.
      InstallationTableSQL.tableLines("""
          SELECT
             i.codeinstallation id,
             i.identifiant code,
             i.nom,
             lienResUdi.udis,
             getSandreLabel('RESEAUX.MATIERE', ar.codematiere::integer) matter,
             getSandreLabel('RESEAUX.NATURE', ar.codenature::integer) nature,
             ar.section,
             ar.longueur,
             administrator.administratorId,
             administrator.administratorName,
             operator.operatorId,
             operator.operatorName
       """, tables, criterias, input.forceLoad, NetworkTableLine.parser)
    }
  }
}
