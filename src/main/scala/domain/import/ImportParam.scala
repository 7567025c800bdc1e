package domain.`import`

/**
 * One column of an import file: its check and write type (valueType), the table and column it goes to, and for some types the
 * sandre lexicon, the code written, the group of columns it belongs to; columnIndex is its position in the file.
 */
case class ImportParam(valueType: String, table: String, columnName: String, sandreCode: Option[String] = None,
                       defaultValue: Option[Int] = None, group: Option[Int] = None, columnIndex: Option[Int] = None)
