// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.utils.readFileUtil

import java.io.StringReader

import org.apache.commons.csv.CSVFormat
import org.joda.time.DateTime

import scala.collection.JavaConverters._

/**
 * One cell of a file read: its text (None when blank), and the number or date the reader parsed from it. The csv reader
 * gives text only: value and dateValue are set by readers of typed cells.
 */
case class FileData(stringValue: Option[String], value: Option[Double] = None, dateValue: Option[DateTime] = None)

object ReadFileUtil {
  /** The lines of a csv text (';' separated, cells may be double-quoted), without its header line. */
  def readCsv(fileContent: String): Seq[Seq[FileData]] =
    CSVFormat.DEFAULT.builder().setDelimiter(';').setIgnoreEmptyLines(true).build().parse(new StringReader(fileContent))
      .getRecords.asScala.toList.drop(1)
      .map(_.values().toList.map(cell => FileData(Some(cell.trim).filter(_.nonEmpty))))
}
