// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.links.STEP.collectionBasins

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSTEPCollectionBasinDao])
trait STEPCollectionBasinDao {
  def getAllCollectionBasins(): Seq[CollectionBasin]
}

class AnormSTEPCollectionBasinDao @Inject()(database: Database) extends STEPCollectionBasinDao {
  override def getAllCollectionBasins(): Seq[CollectionBasin] = database.withConnection { implicit c =>
    SQL"select * from inst_step_bassins order by codeinstallation, codebassin".as(CollectionBasin.parser.*)
  }
}
