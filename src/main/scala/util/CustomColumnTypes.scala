package util

/** Column types of the table lines; none is needed beyond Anorm's own. */
object CustomColumnTypes
