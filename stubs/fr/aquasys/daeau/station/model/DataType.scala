// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.station.model

/** A measure data type. The project sets only id, name, alertLimit, unit and color; the other fields are left None. */
case class DataType(id: Double, name: Option[String], field3: Option[String], field4: Option[String], field5: Option[String],
                    field6: Option[String], alertLimit: Option[Long], unit: Option[String], field9: Option[String],
                    field10: Option[String], field11: Option[String], field12: Option[String], field13: Option[String],
                    field14: Option[String], field15: Option[String], color: Option[String], field17: Option[String],
                    field18: Option[String])
