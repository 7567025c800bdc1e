// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.rabbitmq.api

/** Marker extended by the controllers that publish; the project calls none of its members. */
trait Producer
