// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.rabbitmq.api

/** Per-route options; every route of the project passes None. */
case class AquaparcOptions()
