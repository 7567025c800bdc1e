package types

import helpers.TestApp
import helpers.TestApp.{Route, call}
import play.api.libs.json.{JsValue, Json}

/** Fixtures of the installation type tests (ids 4000-4999). */
object InstallationTypeFixtures {
  private val tables = Seq("inst_captages", "inst_relevages", "inst_pompages", "inst_traitements", "inst_reservoir_gc", "inst_forages",
    "inst_forages_aquiferes", "inst_forages_usages", "aep_reseaux", "lien_reseaux_udi", "inst_securite", "inst_securite_autre",
    "inst_equipements_electro", "inst_equipements_detail", "inst_electricite_com", "inst_acces_site", "inst_acces_ouvrage",
    "inst_preventions", "inst_securite_personnel", "lien_installations_intervenants", "aep_installations")

  /** Removes every row of these installations, then inserts the SQL given. */
  def reset(ids: Seq[Int], statements: String*): Unit =
    TestApp.sql(tables.map(t => s"delete from $t where codeinstallation in (${ids.mkString(",")})") ++ statements: _*)

  def installation(id: Int, typ: Int, name: String, town: String = "null", status: String = "null"): String =
    s"insert into aep_installations (codeinstallation, identifiant, nom, typeinstallation, codecommune, statut) values ($id, 'TYP$id', '$name', $typ, $town, $status)"

  /** typ_admin sees every station, typ_user only those given, typ_none none. */
  def users(userStations: Int*): Unit = TestApp.sql(Seq("delete from utilisateurs where login like 'typ_%'",
    "delete from utilisateurs_stations where login like 'typ_%'",
    "insert into utilisateurs (login, isadmin) values ('typ_admin', '1'), ('typ_user', '0'), ('typ_none', '0')") ++
    userStations.map(id => s"insert into utilisateurs_stations values ('typ_user', 'INSTALLATION', $id)"): _*)

  /** The table view's reply to the caller user: count and lines. The body's user, typ_admin, gives no rights. */
  def table(route: Route, key: String, input: String, user: String = "typ_admin"): (Int, Seq[Seq[JsValue]]) = {
    val js = call(route, s"""{"$key":{"user":"typ_admin",$input},"module":"INSTALLATION"}""", user)
    ((js \ "count").as[Int], (js \ "data").as[Seq[Seq[JsValue]]])
  }

  val updated: JsValue = Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0)
  val notFound: JsValue = Json.obj("error" -> 404)
}
