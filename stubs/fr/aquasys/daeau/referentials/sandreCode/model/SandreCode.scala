// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.referentials.sandreCode.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** One code of a sandre lexicon (table codes_sandre): the lexicon (field), the code and its label. */
case class SandreCode(field: String, code: Int, name: String)

object SandreCode {
  val parser: RowParser[SandreCode] = get[String]("champ") ~ get[Int]("code") ~ get[String]("nom") map {
    case field ~ code ~ name => SandreCode(field, code, name)
  }
}
