// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.export.exportRPC

import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import fr.aquasys.daeau.export.ExportedData
import javax.inject.{Inject, Singleton}
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import play.api.libs.json.Json

/** Writes rows (the first one holds the headers) to a csv or xlsx file and answers the path written. */
@Singleton
class ExportRPC @Inject()() {

  def generateExcelOrCsvInFile(data: Seq[Seq[ExportedData]], exportType: String, path: String): String = {
    val file = Paths.get(path)
    Option(file.getParent).foreach(Files.createDirectories(_))
    exportType match {
      case "csv" =>
        val lines = data.map(_.map(cell => csvCell(cell.value.getOrElse(""))).mkString(";"))
        Files.write(file, lines.mkString("", "\n", "\n").getBytes(StandardCharsets.UTF_8))
        Json.obj("path" -> path).toString
      case "xlsx" =>
        val workbook = new XSSFWorkbook()
        try {
          val sheet = workbook.createSheet()
          data.zipWithIndex.foreach { case (line, i) =>
            val row = sheet.createRow(i)
            line.zipWithIndex.foreach { case (cell, j) => row.createCell(j).setCellValue(cell.value.getOrElse("")) }
          }
          val out = new FileOutputStream(file.toFile)
          try workbook.write(out) finally out.close()
        } finally workbook.close()
        Json.obj("path" -> path).toString
      case _ => Json.obj("error" -> 400).toString
    }
  }

  private def csvCell(value: String): String =
    if (value.exists(c => c == ';' || c == '"' || c == '\n' || c == '\r')) "\"" + value.replace("\"", "\"\"") + "\""
    else value
}
