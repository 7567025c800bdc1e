// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.campaign.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.campaign.domain.{InstallationVisit, VisitWithLinks}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormVisitDao])
trait VisitDao {
  /** The visit of this installation in this campaign; throws if there is none. */
  def getVisit(idCampaign: Long, idInstallation: Long): VisitWithLinks
  def updateVisit(idVisit: Long, user: String, visit: VisitWithLinks): Int
  def updateVisitWC(idVisit: Long, user: String, visit: VisitWithLinks)(implicit c: Connection): Int
  def getInstallationVisits(idInstallation: Long): Seq[InstallationVisit]
  /** The visits of the campaigns the user may see: every campaign for an admin, else those he made or works on. */
  def getOfflineVisits(user: String): Seq[VisitWithLinks]
}

class AnormVisitDao @Inject()(database: Database) extends VisitDao {
  override def getVisit(idCampaign: Long, idInstallation: Long): VisitWithLinks = database.withConnection { implicit c =>
    SQL"select * from campagnes_visites where codecampagne = $idCampaign and codesite = $idInstallation".as(VisitWithLinks.parser.single)
  }

  override def updateVisit(idVisit: Long, user: String, visit: VisitWithLinks): Int = database.withTransaction { implicit c =>
    updateVisitWC(idVisit, user, visit)
  }

  override def updateVisitWC(idVisit: Long, user: String, visit: VisitWithLinks)(implicit c: Connection): Int =
    SQL"""update campagnes_visites set datevisite = ${visit.visitDate.map(_.toDate)}, commentaire = ${visit.comment},
          loginmaj = $user, datemaj = ${DateTime.now().toDate} where idvisite = $idVisit""".executeUpdate()

  override def getInstallationVisits(idInstallation: Long): Seq[InstallationVisit] = database.withConnection { implicit c =>
    SQL"""select s.codecampagne, s.codesite, v.idvisite, v.datevisite from campagnes_sites s
          left join campagnes_visites v on v.codecampagne = s.codecampagne and v.codesite = s.codesite
          where s.codesite = $idInstallation order by s.codecampagne""".as(InstallationVisit.parser.*)
  }

  override def getOfflineVisits(user: String): Seq[VisitWithLinks] = database.withConnection { implicit c =>
    SQL"""select v.* from campagnes_visites v, campagnes c, utilisateurs u
          where v.codecampagne = c.codecampagne and u.login = $user
            and (u.isadmin = '1' or c.loginmaj = $user or c.codeintervenant = u.codeintervenant::varchar)
          order by v.idvisite""".as(VisitWithLinks.parser.*)
  }
}
