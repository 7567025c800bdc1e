// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.piezometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.domain.StationEvent
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometryEventDao])
trait PiezometryEventDao {
  def getEventsWithIds(ids: Seq[Int]): Seq[StationEvent]
}

class AnormPiezometryEventDao @Inject()(database: Database) extends PiezometryEventDao {
  override def getEventsWithIds(ids: Seq[Int]): Seq[StationEvent] =
    if (ids.isEmpty) Seq() else database.withConnection { implicit c =>
      SQL"select * from evenements_piezometrie where idstation in ($ids) order by idstation, numero".as(StationEvent.parser.*)
    }
}
