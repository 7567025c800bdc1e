// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import dao.pgsse.danger.DangerDao
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.cms.domain.survey.danger.CmsDangerWithLinks
import fr.aquasys.daeau.installation.domain.pgsse.DangerManagerParams
import fr.aquasys.daeau.installation.model.pgsse.DangerWithType
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.utils.CommonReadUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** The dangers of pgsse_dangers seen from their sites. */
@ImplementedBy(classOf[AnormPGSSEDao])
trait PGSSEDao {
  def getDangersWithType(params: DangerManagerParams): Seq[DangerWithType]
  def getDangerWithId(id: Int): Option[DangerWithType]
  def getDangersWithLocation(situationDate: DateTime, user: String, module: String): Seq[DangerWithType]
  def updateDanger(danger: CmsDangerWithLinks): Int
  def deleteDanger(id: Int): Int
}

class AnormPGSSEDao @Inject()(database: Database, dangerDao: DangerDao, userStationDao: UserStationDao) extends PGSSEDao {
  private val select = "select d.*, i.typeinstallation from pgsse_dangers d left join aep_installations i on d.typestation = 7 and i.codeinstallation = d.codeelement"

  override def getDangersWithType(params: DangerManagerParams): Seq[DangerWithType] = database.withConnection { implicit c =>
    SQL"""#$select where (${params.siteType}::bigint is null or d.typestation = ${params.siteType})
          and (${params.siteCode}::bigint is null or d.codeelement = ${params.siteCode}) order by d.iddanger""".as(DangerWithType.parser.*)
  }

  override def getDangerWithId(id: Int): Option[DangerWithType] = database.withConnection { implicit c =>
    SQL"#$select where d.iddanger = $id".as(DangerWithType.parser.singleOpt)
  }

  /** Dangers of the installations the user has rights on that have coordinates, as they stood at situationDate. */
  override def getDangersWithLocation(situationDate: DateTime, user: String, module: String): Seq[DangerWithType] = {
    val stations = userStationDao.getAvailableStation(user, StationTypeConstants.TYPE_STATION_INSTALLATION, module)
    val all = CommonReadUtil.getAllowedStations(stations) == StationTypeConstants.ALL
    val ids: Array[java.lang.Long] = if (all) Array() else stations.map(s => Long.box(s.toLong)).toArray
    database.withConnection { implicit c =>
      SQL"""#$select where d.typestation = 7 and i.x is not null and i.y is not null
            and (d.datecreation is null or d.datecreation <= ${situationDate.toDate})
            and ($all or d.codeelement = any($ids)) order by d.iddanger""".as(DangerWithType.parser.*)
    }
  }

  /** Updates the danger when its id exists, else inserts it under a new id; the login is the danger's updateLogin. */
  override def updateDanger(danger: CmsDangerWithLinks): Int = {
    val d = danger.danger
    val exists = d.idDanger.exists(id => database.withConnection { implicit c =>
      SQL"select count(*) from pgsse_dangers where iddanger = $id".as(scalar[Int].single) > 0
    })
    val login = d.updateLogin.orElse(d.loginCreation).getOrElse("")
    if (exists) { dangerDao.updateDangers(login, d.idDiag.getOrElse(0L), Nil, Nil, Seq(d)); 1 }
    else dangerDao.updateDangers(login, d.idDiag.getOrElse(0L), Nil, Seq(d), Nil)
  }

  override def deleteDanger(id: Int): Int = database.withConnection { implicit c =>
    SQL"delete from pgsse_dangers where iddanger = $id".executeUpdate()
  }
}
