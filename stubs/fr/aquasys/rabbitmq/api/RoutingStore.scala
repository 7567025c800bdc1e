// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.rabbitmq.api

object RoutingStore {
  /** The direct exchange every module's queue is bound to. */
  val RPC_EXCHANGE: String = "rpc"
}
