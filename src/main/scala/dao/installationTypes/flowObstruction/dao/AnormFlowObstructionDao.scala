/*
 * Reads and writes flow obstruction records and builds their paged table. Both insert and update
 * expand values, the single list of column names and bound values, into SQL, so a new field needs
 * one entry there. Insert first creates the parent installation row to get its generated code,
 * then stores the obstruction under that code within one transaction.
 */
package dao.installationTypes.flowObstruction.dao

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import dao.installationTypes.flowObstruction.model.{FlowObstruction, FlowObstructionTableInput, FlowObstructionTableLine}
import fr.aquasys.utils.InstallationTypeUtil
import play.api.db.Database
import util.{InstallationSQLUtil, InstallationTableSQL}
import util.InstallationTableSQL.SqlPart

/** Flow obstructions are the rows of inst_obstacles; a new one is filed under a new installation of their type. */
class AnormFlowObstructionDao @Inject()(database: Database) extends FlowObstructionDao {

  override def getAll: Seq[FlowObstruction] = database.withConnection { implicit c =>
    SQL"select * from inst_obstacles order by codeinstallation".as(FlowObstruction.parser.*)
  }

  override def get(id: Int): Option[FlowObstruction] = database.withConnection { implicit c =>
    SQL"select * from inst_obstacles where codeinstallation = $id".as(FlowObstruction.parser.singleOpt)
  }

  /**
   * Each name is both the inst_obstacles column and the {placeholder}. validityDate becomes a
   * java.sql.Timestamp from its epoch milliseconds, and None fields bind as SQL null.
   */
  private def values(f: FlowObstruction): Seq[NamedParameter] = Seq[NamedParameter](
    "datevalidite" -> f.validityDate.map(d => new java.sql.Timestamp(d.getMillis)), "codeusage" -> f.usageCode,
    "codetype" -> f.typeCode, "codestatut" -> f.statusCode, "codehauteurchute" -> f.fallHeightCode, "codevalidite" -> f.validityCode,
    "codedispositifecoulement" -> f.flowDeviceCode, "soustypeobstacle" -> f.obstructionSubType,
    "codefranchissementnaviguation" -> f.navigationCrossingCode, "codefranchissementpiscicole" -> f.fishCrossingCode,
    "codebief" -> f.biefCode, "hauteurchute" -> f.heightCode, "bassinversant1" -> f.watershed1, "bassinversant2" -> f.watershed2,
    "bassinversant3" -> f.watershed3, "bassinversant4" -> f.watershed4, "riviere" -> f.river, "code_hydro" -> f.hydroCode,
    "code_me" -> f.watermassCode, "ouvragereference" -> f.referenceWork, "codeelementsmobile" -> f.codeMobileElements,
    "notesfranchissement" -> f.crossingNotes)

  /**
   * The transaction makes both inserts succeed or fail together, so a failing obstruction insert
   * leaves no bare installation row. The result is the inst_obstacles row count, not the new code.
   */
  override def insert(flowObstruction: FlowObstruction): Int = database.withTransaction { implicit c =>
    val id = SQL"insert into aep_installations (typeinstallation) values (${InstallationTypeUtil.FLOW_OBSTRUCTION}) returning codeinstallation"
      .as(scalar[Int].single)
    val params = values(flowObstruction) :+ (("codeinstallation" -> id): NamedParameter)
    // Columns and placeholders come from the same list in the same order, e.g. "insert into
    // inst_obstacles(datevalidite, ..., codeinstallation) values ({datevalidite}, ...,
    // {codeinstallation})".
    SQL(s"insert into inst_obstacles(${params.map(_.name).mkString(", ")}) values (${params.map(p => s"{${p.name}}").mkString(", ")})")
      .on(params: _*).executeUpdate()
  }

  override def update(flowObstruction: FlowObstruction): Int = database.withConnection { implicit c =>
    val params = values(flowObstruction)
    // The key binds as id, a name no column entry uses. An unknown id updates nothing and returns
    // 0.
    SQL(s"update inst_obstacles set ${params.map(p => s"${p.name} = {${p.name}}").mkString(", ")} where codeinstallation = {id}")
      .on(params :+ (("id" -> flowObstruction.id): NamedParameter): _*).executeUpdate()
  }

  override def getFlowObstructionTable(input: FlowObstructionTableInput, allowedStations: Seq[Int] = Seq(), habilitations: String = ""):
  (Seq[FlowObstructionTableLine], Int) = database.withConnection { implicit c =>
    // Referent and operator filters are passed as None. The search fragment is added only when a
    // search value is set.
    val criterias = InstallationTableSQL.criterias(input.city, input.installationType, input.dataOrigin, input.withoutCode,
      input.status, input.filterIds, allowedStations, habilitations, None, None) ++
      input.searchValue.map(s => SqlPart(InstallationSQLUtil.installationSearchSQL(s, InstallationTypeUtil.FLOW_OBSTRUCTION)))
    // The inner join lists only installations that have an inst_obstacles row; WHERE true lets
    // each criterion be appended as an and-fragment.
    val tables = SqlPart("""from aep_installations i
              inner join inst_obstacles obs on (i.codeinstallation = obs.codeinstallation)
              left join communes com on (com.codecommune = i.codecommune)
              WHERE true """)
    // No column of the record holds the nature, the remote management or the use: they stay empty.
    InstallationTableSQL.tableLines("""
              SELECT
                  i.codeinstallation id,
                  i.nom,
                  getSandreLabel('OBSTACLE.BIEF', obs.codebief::integer) bief,
                  concat(coalesce(com.nom, ''), ' [', com.codecommune, ']') townName,
                  null::varchar nature,
                  null::boolean remoteManaged,
                  null::boolean inUse
           """, Seq(tables), criterias, input.forceLoad, FlowObstructionTableLine.parser)
  }
}
