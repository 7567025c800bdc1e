// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.user.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.constants.StationTypeConstants
import javax.inject.Inject
import play.api.db.Database

/** A user's rights on stations: an administrator has them all, another user the stations listed for him. */
@ImplementedBy(classOf[AnormUserStationDao])
trait UserStationDao {
  /** Seq(ALL) for an administrator, else the ids of the stations of that type he has rights on (none: empty). */
  def getAvailableStation(user: String, stationType: String, module: String): Seq[String]
  def addUserRightsCreation(user: Option[String], idStation: Int, stationType: String): Int
}

class AnormUserStationDao @Inject()(database: Database) extends UserStationDao {
  override def getAvailableStation(user: String, stationType: String, module: String): Seq[String] = database.withConnection { implicit c =>
    val admin = SQL"select count(*) from utilisateurs where login = $user and isadmin = '1'".as(SqlParser.scalar[Long].single) > 0
    if (admin) Seq(StationTypeConstants.ALL)
    else SQL"select idstation from utilisateurs_stations where login = $user and typestation = $stationType order by idstation"
      .as(SqlParser.scalar[Long].*).map(_.toString)
  }

  override def addUserRightsCreation(user: Option[String], idStation: Int, stationType: String): Int = user match {
    case Some(login) => database.withConnection { implicit c =>
      SQL"insert into utilisateurs_stations(login, typestation, idstation) values ($login, $stationType, $idStation)".executeUpdate()
    }
    case None => 0
  }
}
