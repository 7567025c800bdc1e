/*
 * Loads the whole activity referential, code and label ordered by code, parsing each row with
 * Activity.parser.
 */
package dao.installationTypes.referentials

import anorm._
import fr.aquasys.daeau.installation.domain.territory.Activity
import javax.inject.Inject
import play.api.db.Database

class AnormActivityDao @Inject()(database: Database) extends ActivityDao {
  override def getAll: Seq[Activity] = database.withConnection { implicit c =>
    SQL"select code, libelle from activites order by code".as(Activity.parser.*)
  }
}
