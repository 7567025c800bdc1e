// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.hydrometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.domain.StationEvent
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormHydrometryEventDao])
trait HydrometryEventDao {
  def getEventsWithIds(ids: Seq[Double]): Seq[StationEvent]
}

class AnormHydrometryEventDao @Inject()(database: Database) extends HydrometryEventDao {
  override def getEventsWithIds(ids: Seq[Double]): Seq[StationEvent] =
    if (ids.isEmpty) Seq() else database.withConnection { implicit c =>
      SQL"select * from evenements_hydrometrie where idstation in ($ids) order by idstation, numero".as(StationEvent.parser.*)
    }
}
