/*
 * Pairs a diagnostic's identifiers with a year and yearly creation, update and resolution counts,
 * serialisable to and from JSON through a Play Format.
 */
package dao.pgsse.diagnostic

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class DiagnosticWithActions(year: Option[Int],
                         idDiag: Option[Long],
                         idContributor: Option[Long],
                         idSector: Option[Long],
                         idUdi: Option[Long],
                         nbCreation: Option[Int],
                         nbUpdate: Option[Int],
                         nbResolved: Option[Int]
                        ) {
  /**
   * Copies only the four identifiers from the given diagnostic and wraps the plain year in Some;
   * the counts pass through unchanged, so None stays None.
   */
  def this(diagnostic: Diagnostic, year: Int, nbCreation: Option[Int], nbUpdate: Option[Int], nbResolved: Option[Int]) {
    this(year = Some(year), idDiag = diagnostic.idDiag, idContributor = diagnostic.idContributor, idSector = diagnostic.idSector, idUdi = diagnostic.idUdi,
      nbCreation = nbCreation, nbUpdate = nbUpdate, nbResolved = nbResolved)
  }
}

object DiagnosticWithActions {
  /**
   * Derived from the primary constructor's eight fields, so JSON reading never goes through the
   * secondary constructor.
   */
  implicit val format: Format[DiagnosticWithActions] = Jsonx.formatCaseClass[DiagnosticWithActions]
}
