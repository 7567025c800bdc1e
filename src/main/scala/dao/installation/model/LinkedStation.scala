package dao.installation.model

import play.api.libs.json.{Format, Json}

/** A station linked to an installation: its type code and name, its code and id. */
case class LinkedStation(stationType: Int, typeName: String, code: String, id: Long)

object LinkedStation {
  implicit val format: Format[LinkedStation] = Json.format[LinkedStation]
}
