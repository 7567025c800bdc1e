/*
 * Declares the flow obstruction reads, paged table, insert and update, bound by default to the
 * Anorm class. Omitted table arguments mean no allowed stations and empty habilitations.
 */
package dao.installationTypes.flowObstruction.dao

import com.google.inject.ImplementedBy
import dao.installationTypes.flowObstruction.model.{FlowObstruction, FlowObstructionTableInput, FlowObstructionTableLine}

@ImplementedBy(classOf[AnormFlowObstructionDao])
trait FlowObstructionDao {
  def getAll: Seq[FlowObstruction]
  def get(id: Int): Option[FlowObstruction]
  def getFlowObstructionTable(input: FlowObstructionTableInput, allowedStations: Seq[Int] = Seq(), habilitations: String = ""):
  (Seq[FlowObstructionTableLine], Int)
  def insert(flowObstruction: FlowObstruction): Int
  def update(flowObstruction: FlowObstruction): Int
}
