// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.pluviometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.domain.StationEvent
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPluviometryEventDao])
trait PluviometryEventDao {
  def getAllWithIds(ids: Seq[Int]): Seq[StationEvent]
}

class AnormPluviometryEventDao @Inject()(database: Database) extends PluviometryEventDao {
  override def getAllWithIds(ids: Seq[Int]): Seq[StationEvent] =
    if (ids.isEmpty) Seq() else database.withConnection { implicit c =>
      SQL"select * from evenements_pluviometrie where idstation in ($ids) order by idstation, numero".as(StationEvent.parser.*)
    }
}
