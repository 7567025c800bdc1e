/*
 * Validates and imports spreadsheet rows that describe installations: each row is a Seq[FileData],
 * and each ImportParam ties a cell index to a value-type tag, a table and a column.
 * checkImportFile runs the check* methods over every row and collects (row label, French message)
 * pairs for cells that would not import. The is*Defined methods turn a cell into a (column, SQL
 * literal) pair, or ("", "") when nothing should be written. getInstUpdates gathers those pairs,
 * and importGeneric or the specialised import* methods upsert them per installation through Anorm
 * on the implicit Connection. isTownDefined and importContributor read with .single, which throws
 * unless exactly one row matches, and that is the case checkTown and checkContributor test
 * beforehand.
 */
package util

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import domain.`import`.ImportParam
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.utils.StringUtil
import fr.aquasys.utils.StringUtil.normalizeString
import fr.aquasys.utils.readFileUtil.FileData

import scala.util.matching.Regex

object InstallationImportUtil {
  /**
   * Month-first pattern, so "03/04/2020" parses as March 4th, not April 3rd.
   */
  val format = new java.text.SimpleDateFormat("MM/dd/yyyy")

  // Converts a zero-based column index into a spreadsheet column name (0 -> A, 26 -> AA)
  private def getColumnName(columnNumber: Int): String = {
    // Letters are appended least significant first and reversed at the end.
    val columnName = new StringBuilder
    // Shifted to one-based because spreadsheet columns form a base-26 system with no zero digit.
    var remaining = columnNumber + 1
    while (remaining > 0) {
      val rem = remaining % 26
      // A remainder of 0 stands for Z, so one is borrowed from the higher digit: index 25 gives
      // remaining 26, which appends Z and leaves (26 / 26) - 1 = 0, so the result is "Z".
      if (rem == 0) {
        columnName.append("Z")
        remaining = (remaining / 26) - 1
      }
      else {
        // Maps 1..25 to A..Y. For index 26, remaining is 27: rem 1 appends A and leaves 1, then
        // rem 1 appends A again, which gives "AA".
        columnName.append(((rem - 1) + 'A').toChar)
        remaining = remaining / 26
      }
    }
    columnName.reverse.toString
  }

  /**
   * Wraps a value in single quotes and doubles any quote inside it, so O'Brien becomes 'O''Brien'.
   * The methods below splice this result raw with #$ instead of binding it as a parameter.
   */
  private def quoteLiteral(value: String): String = "'" + value.replaceAll("'", "''") + "'"

  /**
   * Optional minus, digits, then an optional dot fraction, anchored at both ends. Every part is
   * optional, so the empty string matches too, and isNumericDefined relies on that case.
   */
  private val numericLiteralPattern: Regex = "^-?\\d*(?:\\.\\d+)?$".r

  /**
   * Returns one pair per problem found across all rows. Most pairs carry line(1) as the row label;
   * checkCode uses the bad value itself. Each param is dispatched on its valueType tag: "s" and
   * unknown tags are never checked, and "ms" may yield several errors for one cell because
   * checkMultiline returns a Seq while the other checkers return an Option.
   */
  def checkImportFile(data : Seq[Seq[FileData]])(implicit c : Connection, sandreCodes : Seq[SandreCode], indexedParams : Seq[ImportParam]) : Seq[(String, String)] = {
    data.flatMap(line => {
      // The implicit parameter lists are passed explicitly, because each checker expects the line
      // of the current row and not a value found in scope.
      indexedParams.flatMap { p =>
        p.valueType match {
          case "sandre" => checkSandre(p)(line, sandreCodes)
          case "d" => checkDate(p)(line)
          case "c" => checkCode(p)(c, line)
          case "n" => checkNumeric(p)(line)
          case "ms" => checkMultiline(p)(line, sandreCodes, c)
          case "b" | "nb" => checkBoolean(p)(line)
          case "com" => checkTown(p)(line, c)
          case "expl" => checkContributor(p)(line, c)
          case _ => None
        }
      }
    })
  }

  /**
   * Maps each param to the (column, SQL literal) pair from its is*Defined method. Tags with no
   * case here ("c", "expl", "ms") and cells that produce no value come back as ("", "") and are
   * removed by the final filter, so the result only lists columns that should be written.
   */
  def getInstUpdates(filteredParams: Seq[ImportParam])(implicit line: Seq[FileData], sandreCodes : Seq[SandreCode], c : Connection) : Seq[(String,String)] = {
    filteredParams.map { fp =>
      fp.valueType match {
        case "b" => isBooleanDefined(fp)
        case "s" => isStringDefined(fp)
        case "d" => isDateDefined(fp)
        case "n" => isNumericDefined(fp)
        case "nb" => isNumericBooleanDefined(fp)
        case "sandre" => isSandreDefined(fp)
        case "com" => isTownDefined(fp)
        case _ => ("", "")
      }
    }.filter(_._1 != "")
  }

  /**
   * Drops blank entries and joins the rest with commas: Seq("codeinstallation", "",
   * "typeprotection") gives "codeinstallation, typeprotection". Callers filter their column list
   * and their value list separately, so the two stay aligned only if a blank column always comes
   * with a blank value.
   */
  def isInsertColumnOrValue(checkIsDefined : Seq[String]) : String = {
    checkIsDefined.filter(_ != "").mkString(", ")
  }

  /**
   * Builds a SET clause from pairs with a non-blank value: Seq(("hmt", "12"), ("nom", "")) gives
   * "hmt = 12".
   */
  def isSetValue(checkIsDefined : Seq[(String, String)]) : String = {
    checkIsDefined.filter(_._2 != "").map(d => s"${d._1} = ${d._2}").mkString(" , ")
  }

  // Checks

  def checkCode(param : ImportParam)(implicit c : Connection, line : Seq[FileData]) : Option[(String, String)] = {
    // columnIndex.get throws when the param has no index. singleOpt yields None for no row and
    // fails when several installations share the identifier.
    val value = line(param.columnIndex.get).stringValue.getOrElse("")
    // The row passes only when an installation with this identifier already exists.
    if(SQL"select codeinstallation from aep_installations where identifiant = $value".as(scalar[Int].singleOpt).isDefined) {
      None
    } else {
      Some((value,
        "le code \"" + value + "\" n'est pas défini. Colonne " + getColumnName(param.columnIndex.get)))
    }
  }

  def checkNumeric(param : ImportParam)(implicit line : Seq[FileData]) : Option[(String, String)] = {
    // value holds the number parsed from the cell, if any; stringValue holds the raw text.
    val value = line(param.columnIndex.get)
    // Flags the cell only when no number was parsed and the text fails the pattern, which accepts
    // a comma or a dot as decimal separator: "12,5" passes, "12a" fails, and a blank cell passes
    // because the pattern matches "".
    if(value.value.isEmpty && !value.stringValue.getOrElse("").matches("^\\-?\\d*(?:[,.]\\d+)?$")){
      // line(1) labels the row in every message built from it.
      Some((line(1).stringValue.getOrElse(""),
        "la valeur \"" + value.stringValue.getOrElse("") + "\" n'est pas reconnue comme valeur numérique. Colonne " + getColumnName(param.columnIndex.get)))
    }
    else None
  }

  def checkDate(param : ImportParam)(implicit line : Seq[FileData]) : Option[(String, String)] = {
    val value = line(param.columnIndex.get)
    // A parsed date must fall within the years 1900 to 2100 inclusive.
    if(value.dateValue.nonEmpty && (value.dateValue.get.getYear > 2100 || value.dateValue.get.getYear < 1900)) {
      Some((line(1).stringValue.getOrElse(""),
        "La date \"" + value.stringValue.get + "\" n'est pas correcte. Colonne " + getColumnName(param.columnIndex.get)))
    }
    else if(value.dateValue.isEmpty) {
      // Without a parsed date, the text must fully match datePattern (two-digit day and month with
      // - or / separators, or a bare four-digit year) or be blank. "2015" and "03/04/2015" pass,
      // "3/4/2015" fails.
      value.stringValue.getOrElse("") match {
        case datePattern(_,_,_) => None
        case "" => None
        case _ => Some((line(1).stringValue.getOrElse(""),
          "La date \"" + value.stringValue.getOrElse("") + "\" n'est pas correcte. Colonne " + getColumnName(param.columnIndex.get)))
      }
    }
    else {
      None
    }
  }

  def checkSandre(param : ImportParam)(implicit line : Seq[FileData], sandreCodes : Seq[SandreCode]) : Option[(String, String)] = {
    // Both the cell and each lexicon name go through normalizeString before being compared.
    val value = line(param.columnIndex.get).stringValue.getOrElse("")
    val searchValue = StringUtil.normalizeString(value)
    // Only codes whose field equals the param's sandreCode lexicon are candidates; sandreCode.get
    // throws if the param has none.
    val list = sandreCodes.filter(sc => sc.field == param.sandreCode.get)
    // A blank cell is never an error.
    if (!value.isEmpty) {
      if ((list find (l => normalizeString(l.name) == searchValue)).isDefined) None
      else {
        Some((line(1).stringValue.getOrElse(""),
          "la valeur \"" + value + "\" n'est pas reconnue dans le lexique " + param.sandreCode.get + ". Colonne " + getColumnName(param.columnIndex.get)))
      }
    }
    else {
      None
    }
  }

  def checkBoolean(param : ImportParam)(implicit line : Seq[FileData]) : Option[(String, String)] = {
    val value = line(param.columnIndex.get).stringValue.getOrElse("")
    // Only oui, non or blank are accepted, in any letter case.
    value.toLowerCase() match {
      case "" => None
      case "non" => None
      case "oui" => None
      case _ => Some((line(1).stringValue.getOrElse(""),
        "la valeur \"" + value + "\" n'est pas correcte. Colonne " + getColumnName(param.columnIndex.get)))
    }
  }

  def checkTown(param : ImportParam)(implicit line : Seq[FileData], c : Connection) : Option[(String, String)] = {
    val value = line(param.columnIndex.get).stringValue.getOrElse("")
    // A blank cell is accepted without querying the database.
    if (!value.isEmpty){
      // The name column and the quoted value both go through StringUtil.normalize and are spliced
      // raw into the query with #$.
      val list = SQL"select codecommune from communes where #${StringUtil.normalize("nom")} = #${StringUtil.normalize(quoteLiteral(value))}".as(scalar[String].*)

      // The check requires exactly one match, because isTownDefined later reads the town code with
      // .single.
      if (list.length >= 2) {
        Some((line(1).stringValue.getOrElse(""),
          "la commune \"" + value + "\" est identifié plusieurs fois dans le référentiel commune. Colonne " + getColumnName(param.columnIndex.get)))
      }
      else if (list.length == 1) None
      else {
          Some((line(1).stringValue.getOrElse(""),
            "la commune \"" + value + "\" n'est pas renseigné dans la base de données. Colonne " + getColumnName(param.columnIndex.get)))
      }
    }
    else {
      None
    }
  }

  /**
   * Follows the same rules as checkTown, applied to the intervenants table; importContributor
   * later reads with .single.
   */
  def checkContributor(param: ImportParam)(implicit line : Seq[FileData], c : Connection) : Option[(String, String)] = {
    val value = line(param.columnIndex.get).stringValue.getOrElse("")
    if (!value.isEmpty) {
      val list = SQL"select codeintervenant from intervenants where #${StringUtil.normalize("nom")} = #${StringUtil.normalize(quoteLiteral(value))}".as(scalar[Long].*)

      // Zero or several matching contributors are both reported, so that importContributor only
      // runs when one row matches.
      if (list.length >= 2) {
        Some((line(1).stringValue.getOrElse(""),
          "l'intervenant \"" + value + "\" est identifié plusieurs fois dans le référentiel intervenant. Colonne " + getColumnName(param.columnIndex.get)))
      }
      else if (list.length == 1) None
      else {
        Some((line(1).stringValue.getOrElse(""),
          "l'intervenant \"" + value + "\" n'est pas renseigné dans la base de données. Colonne " + getColumnName(param.columnIndex.get)))
      }
    }
    else {
      None
    }
  }

  /**
   * Produces one error for each comma-separated label that is not in the param's lexicon, not one
   * error for the whole cell.
   */
  def checkMultiline(param : ImportParam)(implicit line : Seq[FileData], sandreCodes : Seq[SandreCode], c : Connection) : Seq[(String, String)] = {
    val value = line(param.columnIndex.get).stringValue.getOrElse("")
    // Pieces are split on commas and trimmed, and empty pieces are dropped: "Pompe, , Vanne" gives
    // two labels.
    val separatedValues = (value.split(",").map(_.trim())).filter(_ != "")
    // Lexicon names are normalised once, outside the loop, rather than once per label.
    val sandreList = sandreCodes.filter(sc => sc.field == param.sandreCode.get).map(sc => StringUtil.normalizeString(sc.name))
    separatedValues.flatMap(individualValue => {
      val searchValue = StringUtil.normalizeString(individualValue)
      (sandreList find (sl => sl == searchValue)) match {
        case Some(_) => None
        case _ => Some((line(1).stringValue.getOrElse(""),
          "la valeur \"" + individualValue + "\" n'est pas reconnue dans le lexique " + param.sandreCode.get + ". Colonne " + getColumnName(param.columnIndex.get)))
      }
    }).toSeq
  }

  // UPDATES CONDITIONS

  private val datePattern: Regex = "(?:(\\d{2})[-\\/](\\d{2})[-\\/])?(\\d{4}$)".r

  /**
   * Returns ("", "") when the cell holds no usable date. unapplySeq yields the three groups, with
   * the two optional ones null when only a year is present.
   */
  def isDateDefined(param : ImportParam)(implicit line : Seq[FileData]) : (String, String) = {
    val value = line(param.columnIndex.get)

    // A bare year such as "2015" leaves the day and month groups null and becomes '01-01-2015'.
    if(value.stringValue.getOrElse("") != null && datePattern.unapplySeq(value.stringValue.getOrElse("")).isDefined
      && datePattern.unapplySeq(value.stringValue.getOrElse("")).get != null && datePattern.unapplySeq(value.stringValue.getOrElse("")).get.length == 3
      && datePattern.unapplySeq(value.stringValue.getOrElse("")).get(0) == null && datePattern.unapplySeq(value.stringValue.getOrElse("")).get(1) == null) {
      (param.columnName, "'01-01-" + datePattern.unapplySeq(value.stringValue.getOrElse("")).get(2) + "'")
    }
    else if(value.stringValue.getOrElse("") != null && datePattern.unapplySeq(value.stringValue.getOrElse("")).isDefined && datePattern.unapplySeq(value.stringValue.getOrElse("")).get != null && datePattern.unapplySeq(value.stringValue.getOrElse("")).get.length == 3) {
      // With day and month present, "03/04/2015" becomes '03-04-2015'. The separator is always
      // rewritten as '-' and the groups keep their order.
      val day = datePattern.unapplySeq(value.stringValue.getOrElse("")).get(0)
      val month = datePattern.unapplySeq(value.stringValue.getOrElse("")).get(1)
      val year = datePattern.unapplySeq(value.stringValue.getOrElse("")).get(2)
      (param.columnName, "'" + day + "-" + month + "-" + year + "'")
    }
    else if(value.dateValue.nonEmpty) {
      (param.columnName, "'" + value.dateValue.get.toString("dd-MM-YYYY") + "'")
    }
    else {
      ("", "")
    }
  }

  /**
   * Blank and missing cells both give ("", ""); any other text is quoted with its single quotes
   * doubled, so l'eau becomes 'l''eau'.
   */
  def isStringDefined(param : ImportParam)(implicit line : Seq[FileData]) : (String, String) = {
    val value = line(param.columnIndex.get).stringValue
    if(value.isDefined && value.getOrElse("") != ""){
      (param.columnName, "'" + value.get.replaceAll("'", "''") + "'")
    }
    else{
      ("", "")
    }
  }

  /**
   * "oui" maps to SQL true and "non" to false, in any letter case; anything else writes nothing.
   */
  def isBooleanDefined(param : ImportParam)(implicit line : Seq[FileData]) : (String, String) = {
    val value = line(param.columnIndex.get).stringValue.getOrElse("")
    value.toLowerCase match {
      case "non" => (param.columnName, "false")
      case "oui" => (param.columnName, "true")
      case _ => ("", "")
    }
  }

  /**
   * Same mapping as isBooleanDefined, but with 1 and 0, for integer columns.
   */
  def isNumericBooleanDefined(param : ImportParam)(implicit line : Seq[FileData]) : (String, String) = {
    val value = line(param.columnIndex.get).stringValue.getOrElse("")
    value.toLowerCase match {
      case "non" => (param.columnName, "0")
      case "oui" => (param.columnName, "1")
      case _ => ("", "")
    }
  }

  /**
   * Unlike the other is*Defined methods, a blank text cell returns (columnName, "") and not ("",
   * "").
   */
  def isNumericDefined(param : ImportParam)(implicit line : Seq[FileData]) : (String, String) = {
    val value = line(param.columnIndex.get)
    if(value.value.isDefined) {
      value.value match {
        // A parsed number of zero writes nothing, so zero values are never imported from parsed
        // cells.
        case Some(value) if value != 0 => (param.columnName, value.toString)
        case _ => ("", "")
      }
    }
    else {
      // A decimal comma becomes a dot, so "12,5" is written as 12.5.
      val numeric = value.stringValue.getOrElse("").replace(",",".")
      // Text matching the numeric pattern is written as a bare literal. Other text, such as "abc",
      // is written as the quoted literal 'abc'. An empty string matches, which gives (columnName,
      // "").
      if (numericLiteralPattern.findFirstIn(numeric).isDefined) {
        (param.columnName, numeric)
      }
      else {
        (param.columnName, quoteLiteral(numeric))
      }
    }
  }

  /**
   * Writes the code of the first lexicon entry whose normalised name equals the normalised cell.
   * No match or a blank cell gives ("", ""). The code is written unquoted.
   */
  def isSandreDefined(param : ImportParam)(implicit line : Seq[FileData], sandreCodes : Seq[SandreCode]) : (String, String) = {
    val value = line(param.columnIndex.get).stringValue.getOrElse("")
    val searchValue = StringUtil.normalizeString(value)
    val list = sandreCodes.filter(sc => sc.field == param.sandreCode.get)
    list find (sc => normalizeString(sc.name) == searchValue) match {
      case Some(element) => (param.columnName, element.code.toString)
      case _ => ("", "")
    }
  }

  def isTownDefined(param : ImportParam)(implicit line : Seq[FileData], c : Connection) : (String, String) = {
    val value = line(param.columnIndex.get).stringValue
    // Blank cells are treated like missing ones, so no query runs for them.
    value.filter(_.nonEmpty) match {
      case Some(townName) =>
        // .single throws unless exactly one town matches, which checkTown verifies during
        // validation.
        val townCode = SQL"select codecommune from communes where #${StringUtil.normalize("nom")} = #${StringUtil.normalize(quoteLiteral(townName))}".as(scalar[String].single)
        (param.columnName, quoteLiteral(townCode))
      case None =>
        ("", "")
    }
  }

  // Generic insertions

  def importContributor(table : (String, Seq[ImportParam]), idInstallation : Option[Long])(implicit line : Seq[FileData], c : Connection, operatorCode : Option[String]) : Unit = {
    // Only the first param of the table is read.
    val param = table._2.head
    val value = line(param.columnIndex.get).stringValue.getOrElse("")
    // The link type defaults to 4 when no operatorCode is given; toInt throws if the code is not
    // numeric.
    val opCode = operatorCode.getOrElse("4").toInt
    if (!value.isEmpty) {
      // .single relies on checkContributor having confirmed that exactly one contributor matches.
      val idContributor = SQL"select codeintervenant from intervenants where #${StringUtil.normalize("nom")} = #${StringUtil.normalize(quoteLiteral(value))}".as(scalar[Long].single)

      // A link counts as existing only while it is still open (no end date, or an end date not yet
      // past) and only for the same link type.
      val linkExists : Boolean = SQL"""select exists (
                  select * from lien_installations_intervenants lk
                     where lk.codeintervenant = $idContributor
                        and lk.codeinstallation = $idInstallation
                        and (lk.datefin is null or datefin>=now())
                        and typeintervenant = $opCode
                     )""".as(scalar[Boolean].single)

      // New links start now, so repeated imports do not create a second open link.
      if(!linkExists) {
        SQL"""insert into lien_installations_intervenants (codeinstallation, codeintervenant, datedebut, typeintervenant)
                         values ($idInstallation, $idContributor, ${org.joda.time.DateTime.now.toDate}, $opCode)""".executeUpdate()
      }
    }
  }

  /**
   * Upserts one row keyed by installation and building type. The params named surfacebatiment and
   * typebatiment must both be present, or find(...).get throws.
   */
  def importBuilding(table : (String, Seq[ImportParam]), idInstallation : Option[Long])(implicit line : Seq[FileData], c : Connection, sandreCodes : Seq[SandreCode]) : Unit = {
    val area = line(table._2.find(p => p.columnName == "surfacebatiment").get.columnIndex.get).stringValue
    val buildingType = isSandreDefined(table._2.find(p => p.columnName == "typebatiment").get)

    // Nothing is written unless an area cell exists and the building type resolves in its lexicon.
    if(area.isDefined && buildingType._1 != "") {
      if(SQL"""select exists (select codeinstallation from #${table._1} where codeinstallation = $idInstallation and #${buildingType._1} = #${buildingType._2})""".as(scalar[Boolean].single)) {
        // The area is parsed by java.math.BigDecimal after trimming, which requires dot-decimal
        // text such as "12.5".
        SQL"""update #${table._1} set surfacebatiment = ${new java.math.BigDecimal(area.get.trim)} where codeinstallation = $idInstallation and #${buildingType._1} = #${buildingType._2}""".executeUpdate()
      }
      else {
        SQL"""insert into #${table._1} (codeinstallation, surfacebatiment, #${buildingType._1}) values ($idInstallation, ${new java.math.BigDecimal(area.get.trim)}, #${buildingType._2})""".executeUpdate()
      }
    }
  }

  def importPrevention(table : (String, Seq[ImportParam]), idInstallation : Option[Long])(implicit line : Seq[FileData], c : Connection) : Unit = {
    // Loads the codes already stored for the installation from the first param's column; the
    // prevention params all share that column. The list is read once, before the loop.
    val alreadyIn = SQL"""select #${table._2.head.columnName} from #${table._1} where codeinstallation = $idInstallation""".as(scalar[Int].*)
      for (param <- table._2) {
        // Each param's defaultValue is the code that its cell switches on or off.
        val value = line(param.columnIndex.get).stringValue.getOrElse("").toLowerCase()
        value match {
          // "non" removes the code if it is stored.
          case "non" =>
            if(alreadyIn.contains(param.defaultValue.get)) {
              SQL"""delete from #${table._1} where codeinstallation = $idInstallation and #${param.columnName} = ${param.defaultValue.get}""".executeUpdate()
            }
          // "oui" adds the code if it is missing. Any other value leaves the stored rows
          // unchanged.
          case "oui" =>
            if(!alreadyIn.contains(param.defaultValue.get)) {
              SQL"""insert into #${table._1}(codeinstallation, #${param.columnName}) values ($idInstallation, #${param.defaultValue.get})""".executeUpdate()
            }
          case _ =>
        }
    }
  }

  def importSecuritePersonnel(table : (String, Seq[ImportParam]), idInstallation : Option[Long])(implicit line : Seq[FileData], c : Connection) : Unit = {
      // Each param stands for one protection code, given by its defaultValue, and carries a
      // boolean flag for that code.
      val alreadyIn = SQL"""select codeprotection from #${table._1} where codeinstallation = $idInstallation""".as(scalar[Int].*)

      for (param <- table._2) {
        // An unrecognised cell gives a blank column, and both branches then skip the param.
        val (column, value) = isBooleanDefined(param)
        // The two branches exclude each other, because alreadyIn does not change inside the loop:
        // insert when the code is absent, update when it is present.
        if (column != "" && !alreadyIn.contains(param.defaultValue.get)) {
          SQL"""insert into #${table._1}(codeinstallation, codeprotection, #${column}) values ($idInstallation, ${param.defaultValue.get}, #$value)""".executeUpdate()
        }
        if (column != "" && alreadyIn.contains(param.defaultValue.get)) {
          SQL"""update #${table._1} set #${column} = #$value where codeinstallation = $idInstallation and codeprotection = #${param.defaultValue.get}""".executeUpdate()
        }
      }
  }

  def importSecurite(table : (String, Seq[ImportParam]), idInstallation : Option[Long])(implicit line : Seq[FileData], c : Connection, sandreCodes : Seq[SandreCode]) : Unit = {
    // Params are grouped by their group number (group.get throws if one has none), and each group
    // must hold one emplacement and one typeprotection param. map is used only for its side
    // effects.
    table._2.groupBy(p => p.group.get).toSeq.map(params => {
      val groupParams = params._2
      val placementParam = groupParams.find(i => i.columnName.equals("emplacement")) get
      val typeParam = groupParams.find(i => i.columnName.equals("typeprotection")) get
      val placementValues = isSandreDefined(placementParam)
      val typeValues = isSandreDefined(typeParam)

      // A group is written when at least one of its two lexicon values resolves.
      if (placementValues._1 != "" || typeValues._1 != "") {
        // The existence test only compares the columns that resolved, each added as a raw SQL
        // fragment. Existing rows are never updated, only new ones added.
        if(!SQL"""select exists (select codeinstallation from INST_SECURITE
                                    where codeinstallation = $idInstallation
                                        #${if (placementValues._2 != "") ParameterValue.from(s" and emplacement = ${placementValues._2}") else ParameterValue.from("")}
                                        #${if (typeValues._2 != "") ParameterValue.from(s" and typeprotection = ${typeValues._2}") else ParameterValue.from("")}
                                )""".as(scalar[Boolean].single)) {
          // With placement resolving to 3, type unresolved and installation 42, this inserts into
          // (codeinstallation, emplacement) the values (42, 3).
          SQL"""insert into INST_SECURITE ( #${InstallationImportUtil.isInsertColumnOrValue(Seq("codeinstallation", placementValues._1, typeValues._1))}
                            ) values (
                                #${InstallationImportUtil.isInsertColumnOrValue(Seq(idInstallation.get.toString, placementValues._2, typeValues._2))}
                            )
                        """.executeUpdate()
        }
      }
    })
  }

  /**
   * A single-group variant of importSecurite for inst_securite_autre. The params named
   * nbprotection, protection and etatprotection must all exist, or find(...).get throws.
   */
  def importAccess(table : (String, Seq[ImportParam]), idInstallation : Option[Long])(implicit line : Seq[FileData], c : Connection, sandreCodes : Seq[SandreCode]) : Unit = {
    val params = table._2
    val nbProtectionParam = params.find(p => p.columnName.equals("nbprotection")).get
    val protectionParam = params.find(p => p.columnName.equals("protection")).get
    val stateParam = params.find(p => p.columnName.equals("etatprotection")).get

    // A blank numeric cell gives (nbprotection, ""). Turning it into ("", "") removes the column
    // name as well, so the column and value lists given to isInsertColumnOrValue stay aligned.
    val nbProtectionValues = isNumericDefined(nbProtectionParam) match {
      case (_, "") => ("", "")
      case numeric => numeric
    }
    val protectionValues = isSandreDefined(protectionParam)
    val stateValues = isSandreDefined(stateParam)

    // The count alone does not cause a row to be written; protection or state must resolve.
    if (protectionValues._1 != "" || stateValues._1 != "") {
      val exists = SQL"""select exists (select codeinstallation from inst_securite_autre
                                    where codeinstallation = $idInstallation
                                        #${if (protectionValues._2 != "") ParameterValue.from(s" and protection = ${protectionValues._2}") else ParameterValue.from("")}
                                        #${if (stateValues._2 != "") ParameterValue.from(s" and etatprotection = ${stateValues._2}") else ParameterValue.from("")}
                                        #${if (nbProtectionValues._2 != "") ParameterValue.from(s" and nbprotection = ${nbProtectionValues._2}") else ParameterValue.from("")}
                                )""".as(scalar[Boolean].single)

      // Only missing combinations are inserted; a matching row is left unchanged.
      if (!exists) {
        SQL"""insert into inst_securite_autre ( #${InstallationImportUtil.isInsertColumnOrValue(Seq("codeinstallation", protectionValues._1, stateValues._1, nbProtectionValues._1))}
                        ) values (
                            #${InstallationImportUtil.isInsertColumnOrValue(Seq(idInstallation.get.toString, protectionValues._2, stateValues._2, nbProtectionValues._2))}
                        )
                    """.executeUpdate()
      }
    }
  }

  def importElecMecEquipment(table : (String, Seq[ImportParam]), idInstallation : Option[Long])(implicit line : Seq[FileData], c : Connection, sandreCodes : Seq[SandreCode]) : Unit = {
      // Each group describes one equipment set, identified within the installation by its
      // nomgroupe name.
      table._2.groupBy(p => p.group.get).toSeq.map(params => {
        val groupParams = params._2
        val nameParam = groupParams.find(i => i.columnName.equals("nomgroupe")).get

        val nameValues = isStringDefined(nameParam)

        // Groups with a blank name are skipped entirely.
        if (nameValues._2 != "") {
          // The name is compared as the quoted literal returned by isStringDefined.
          val exists = SQL"""select exists (select codeinstallation from inst_equipements_electro where codeinstallation = $idInstallation and nomgroupe = #${nameValues._2})"""
            .as(scalar[Boolean].single)
          // The pairs include nomgroupe itself, so the SET clause below is never empty.
          val values = InstallationImportUtil.getInstUpdates(groupParams).filter(v => v._2 != "")

          if(exists) {
            SQL"""update inst_equipements_electro set #${InstallationImportUtil.isSetValue(values)} where nomgroupe = #${nameValues._2} and codeinstallation = $idInstallation""".executeUpdate()
          }
          else {
            SQL"""insert into inst_equipements_electro ( #${InstallationImportUtil.isInsertColumnOrValue("codeinstallation" +: values.map(v => v._1))}
                                    ) values (
                                        #${InstallationImportUtil.isInsertColumnOrValue(idInstallation.get.toString +: values.map(v => v._2))}
                                    )""".executeUpdate()
          }
        }
      })
  }

  /**
   * The first param's cell holds a comma-separated list of equipment labels from its lexicon. Each
   * label that resolves to a code gets one detail row.
   */
  def importEquipment(table : (String, Seq[ImportParam]), idInstallation : Option[Long])(implicit line : Seq[FileData], c : Connection, sandreCodes : Seq[SandreCode]) : Unit = {
    val equipmentParam = table._2.head
    val nameValues = isStringDefined(equipmentParam)
    val sandreList = sandreCodes.filter(sc => sc.field == equipmentParam.sandreCode.get)

    if(nameValues._2 != "") {
      // strip the surrounding quotes added by isStringDefined before splitting
      val splitValues = (nameValues._2.substring(1,nameValues._2.length-1).split(",").map(_.trim())).filter(_ !="")

      splitValues.map(sv => {
        val searchValue = StringUtil.normalizeString(sv)
        // .get throws NoSuchElementException when a label has no match in the lexicon.
        val sandreCode = (sandreList find (sl => normalizeString(sl.name) == searchValue)).get.code

        val exists = SQL"""select exists (select codeinstallation from inst_equipements_detail where codeinstallation = $idInstallation and codeequipement = ${sandreCode})"""
          .as(scalar[Boolean].single)

        // Equipment already linked to the installation is not inserted again.
        if(!exists) {
          // The next index is the highest existing index for this installation and equipment code,
          // plus one, and starts at 1 when there is none. The coalesce(...) column is read under
          // its default PostgreSQL name, "coalesce".
          val equipmentIndex = SQL"""select coalesce(max(indiceequipement),0) from inst_equipements_detail where codeinstallation = $idInstallation and codeequipement = ${sandreCode}""".as(int("coalesce").single) + 1

          SQL"""insert into inst_equipements_detail (
                                            codeinstallation, indiceequipement, codeequipement, dateinstallation
                                        ) values (
                                            $idInstallation,
                                            $equipmentIndex,
                                            $sandreCode,
                                            ${org.joda.time.DateTime.now.toDate}
                                    )""".executeUpdate()
        }
      })
    }

  }

  /**
   * Upserts a single row per installation from (column, SQL literal) pairs such as those from
   * getInstUpdates. The values are spliced raw, so they must already be valid SQL literals.
   */
  def importGeneric(inserts : Seq[(String, String)], idInstallation : Option[Long], table : (String, Seq[ImportParam]))(implicit c : Connection) = {
    if (!inserts.isEmpty) {
      // The installation row is updated if it exists and inserted otherwise.
      val exists = SQL"select exists (select codeinstallation from #${table._1} where codeinstallation = ${idInstallation})".as(scalar[Boolean].single)
      if (exists) {
        SQL"""update #${table._1} set #${inserts.map(iu => iu._1 + " = " + iu._2).mkString(", ")}
                        where codeinstallation = $idInstallation""".executeUpdate()
      }
      else {
        SQL"""insert into #${table._1}(
                        codeinstallation,
                        #${inserts.map(iu => iu._1).mkString(", ")}
                    ) values (
                        ${idInstallation},
                        #${inserts.map(iu => iu._2).mkString(", ")}
                    )""".executeUpdate()
      }
    }
    else {
      // Nothing is written when there are no pairs.
      None
    }
  }

  /**
   * Positional parameter set. The first argument is the value-type tag that checkImportFile and
   * getInstUpdates dispatch on. Entries with an empty tag fall to the default case in both places,
   * so their positions are ignored.
   */
  val installationInfos: Seq[ImportParam] = Seq[ImportParam](
    ImportParam("", "", ""), ImportParam("c", "aep_installations", "code"), ImportParam("s", "aep_installations", "nom"),
    ImportParam("com", "aep_installations", "codecommune"), ImportParam("s", "aep_installations", "adresse"),
    ImportParam("", "", ""), ImportParam("expl", "lien_installations_intervenants", "codegestionnaire"),
    ImportParam("n", "aep_installations", "x"), ImportParam("n", "aep_installations", "y"),
    ImportParam("sandre", "aep_installations", "typeprojection", sandreCode = Some("PIEZOMETRES.TYPEPROJECTION")),
    ImportParam("d", "aep_installations", "datecreation"),
    ImportParam("sandre", "aep_installations", "codeetat", sandreCode = Some("CODE_ETAT"))
  )

  /**
   * These entries use the "nb" and "b" tags, which write oui/non cells as 1/0 and as true/false
   * respectively.
   */
  val installationInfos2: Seq[ImportParam] = Seq[ImportParam](
    ImportParam("nb", "aep_installations", "codeexploitation"),ImportParam("d", "aep_installations", "datereception"),
    ImportParam("n", "aep_installations", "numerodeclaration"), ImportParam("b", "aep_installations", "zoneInondable")
  )

  /**
   * These four entries share table, column and lexicon and differ only by defaultValue.
   */
  val equipments: Seq[ImportParam] = Seq[ImportParam](
    ImportParam("b", "inst_equipements_detail", "codeequipement", sandreCode = Some("EQUIPEMENTS.RESERVOIRS"), defaultValue = Some(0)),
    ImportParam("b", "inst_equipements_detail", "codeequipement", sandreCode = Some("EQUIPEMENTS.RESERVOIRS"), defaultValue = Some(1)),
    ImportParam("b", "inst_equipements_detail", "codeequipement", sandreCode = Some("EQUIPEMENTS.RESERVOIRS"), defaultValue = Some(12)),
    ImportParam("b", "inst_equipements_detail", "codeequipement", sandreCode = Some("EQUIPEMENTS.RESERVOIRS"), defaultValue = Some(3))
  )

  /**
   * Same shape as equipments, with four other defaultValue codes.
   */
  val equipments2: Seq[ImportParam] = Seq[ImportParam](
    ImportParam("b", "inst_equipements_detail", "codeequipement", sandreCode = Some("EQUIPEMENTS.RESERVOIRS"), defaultValue = Some(4)),
    ImportParam("b", "inst_equipements_detail", "codeequipement", sandreCode = Some("EQUIPEMENTS.RESERVOIRS"), defaultValue = Some(9)),
    ImportParam("b", "inst_equipements_detail", "codeequipement", sandreCode = Some("EQUIPEMENTS.RESERVOIRS"), defaultValue = Some(13)),
    ImportParam("b", "inst_equipements_detail", "codeequipement", sandreCode = Some("EQUIPEMENTS.RESERVOIRS"), defaultValue = Some(5))
  )

  /**
   * Each column maps to one tag, so the entries can feed getInstUpdates and a single-row upsert.
   */
  val elecCom: Seq[ImportParam] = Seq[ImportParam](
    ImportParam("b", "INST_ELECTRICITE_COM", "hastelegestion"), ImportParam("s", "INST_ELECTRICITE_COM", "descriptiontelegestion"),
    ImportParam("b", "INST_ELECTRICITE_COM", "hassupervision"), ImportParam("s", "INST_ELECTRICITE_COM", "descriptionsupervision"),
    ImportParam("sandre", "INST_ELECTRICITE_COM", "modecommunication", sandreCode = Some("INSTALLATIONS.MODETELECOM")),
    ImportParam("sandre", "INST_ELECTRICITE_COM", "transformateur", sandreCode = Some("INSTALLATIONS.TRANSFORMATEUR")),
    ImportParam("sandre", "INST_ELECTRICITE_COM", "dispositifsecours", sandreCode = Some("INSTALLATIONS.SECOURS")),
    ImportParam("b", "INST_ELECTRICITE_COM", "fonctionnementnormalsecours"),
    ImportParam("b", "INST_ELECTRICITE_COM", "fonctionnementdegradesecours"),
    ImportParam("b", "INST_ELECTRICITE_COM", "emplacementdispogroupe"), ImportParam("b", "INST_ELECTRICITE_COM", "variateur"),
    ImportParam("b", "INST_ELECTRICITE_COM", "demarreur")
  )

  /**
   * Each column appears once and all entries target the same table, with string, boolean, numeric
   * and lexicon tags mixed.
   */
  val accessSite: Seq[ImportParam] = Seq[ImportParam](
    ImportParam("b", "INST_ACCES_SITE", "sitecloture"),
    ImportParam("sandre", "INST_ACCES_SITE", "typecloture", sandreCode = Some("INSTALLATIONS.TYPECLOTURE")),
    ImportParam("n", "INST_ACCES_SITE", "hauteurcloture"),
    ImportParam("sandre", "INST_ACCES_SITE", "etatcloture", sandreCode = Some("INSTALLATIONS.ETATEQUIPEMENT")),
    ImportParam("b", "INST_ACCES_SITE", "portail"),
    ImportParam("sandre", "INST_ACCES_SITE", "etatportail", sandreCode = Some("INSTALLATIONS.ETATEQUIPEMENT")),
    ImportParam("sandre", "INST_ACCES_SITE", "typeportail", sandreCode = Some("INSTALLATIONS.TYPEPORTAIL")),
    ImportParam("s", "INST_ACCES_SITE", "marquefermeture"),
    ImportParam("s", "INST_ACCES_SITE", "modelefermeture"),
    ImportParam("b", "INST_ACCES_SITE", "panneaurestrictionacces"),
    ImportParam("sandre", "INST_ACCES_SITE", "etatpanneau", sandreCode = Some("INSTALLATIONS.ETATEQUIPEMENT")),
    ImportParam("b", "INST_ACCES_SITE", "boiteacles"),
    ImportParam("sandre", "INST_ACCES_SITE", "etatboite", sandreCode = Some("INSTALLATIONS.ETATEQUIPEMENT")),
    ImportParam("s", "INST_ACCES_SITE", "descriptionpossesseurbac")
  )

  /**
   * Mixes the group-1 inst_securite_autre columns, whose names importAccess looks up, with
   * INST_ACCES_OUVRAGE columns.
   */
  val accessCasing: Seq[ImportParam] = Seq[ImportParam](
    ImportParam("n", "inst_securite_autre", "nbprotection", group = Some(1)),
    ImportParam("sandre", "inst_securite_autre", "protection", sandreCode = Some("INSTALLATIONS.TYPEACCES"), group = Some(1)),
    ImportParam("sandre", "inst_securite_autre", "etatprotection", sandreCode = Some("INSTALLATIONS.ETATEQUIPEMENT"), group = Some(1)),
    ImportParam("b", "INST_ACCES_OUVRAGE", "accesverrouille"),
    ImportParam("b", "INST_ACCES_OUVRAGE", "clesdifferentesacces"),
    ImportParam("sandre", "INST_ACCES_OUVRAGE", "typeverrouillage", sandreCode = Some("INSTALLATIONS.TYPEVERROUILLAGE")),
    ImportParam("s", "INST_ACCES_OUVRAGE", "marquefermeture"),
    ImportParam("s", "INST_ACCES_OUVRAGE", "modelefermeture")
  )
  /**
   * Groups 1 to 5 each pair emplacement with typeprotection, which is the shape importSecurite
   * expects for every group.
   */
  val casingSafety: Seq[ImportParam] = Seq[ImportParam](
    ImportParam("b", "INST_ACCES_OUVRAGE", "antiintrusion"),
    ImportParam("sandre", "INST_ACCES_OUVRAGE", "deconnexion", sandreCode = Some("INSTALLATIONS.DECONNEXION")),
    ImportParam("sandre", "INST_SECURITE", "emplacement", sandreCode = Some("INSTALLATIONS.EMPLACEMENT"), group = Some(1)),
    ImportParam("sandre", "INST_SECURITE", "typeprotection", sandreCode = Some("INSTALLATIONS.PROTECTION"), group = Some(1)),
    ImportParam("sandre", "INST_SECURITE", "emplacement", sandreCode = Some("INSTALLATIONS.EMPLACEMENT"), group = Some(2)),
    ImportParam("sandre", "INST_SECURITE", "typeprotection", sandreCode = Some("INSTALLATIONS.PROTECTION"), group = Some(2)),
    ImportParam("sandre", "INST_SECURITE", "emplacement", sandreCode = Some("INSTALLATIONS.EMPLACEMENT"), group = Some(3)),
    ImportParam("sandre", "INST_SECURITE", "typeprotection", sandreCode = Some("INSTALLATIONS.PROTECTION"), group = Some(3)),
    ImportParam("sandre", "INST_SECURITE", "emplacement", sandreCode = Some("INSTALLATIONS.EMPLACEMENT"), group = Some(4)),
    ImportParam("sandre", "INST_SECURITE", "typeprotection", sandreCode = Some("INSTALLATIONS.PROTECTION"), group = Some(4)),
    ImportParam("sandre", "INST_SECURITE", "emplacement", sandreCode = Some("INSTALLATIONS.EMPLACEMENT"), group = Some(5)),
    ImportParam("sandre", "INST_SECURITE", "typeprotection", sandreCode = Some("INSTALLATIONS.PROTECTION"), group = Some(5))
  )

  /**
   * Every entry shares the systemeprevention column, as importPrevention requires, and each
   * carries a distinct code in defaultValue.
   */
  val prevention: Seq[ImportParam] = Seq[ImportParam](
    ImportParam("b", "INST_PREVENTIONS", "systemeprevention", sandreCode = Some("INSTALLATIONS.AUTREPROTECTION"), defaultValue = Some(1)),
    ImportParam("b", "INST_PREVENTIONS", "systemeprevention", sandreCode = Some("INSTALLATIONS.AUTREPROTECTION"), defaultValue = Some(3)),
    ImportParam("b", "INST_PREVENTIONS", "systemeprevention", sandreCode = Some("INSTALLATIONS.AUTREPROTECTION"), defaultValue = Some(2)),
    ImportParam("b", "INST_PREVENTIONS", "systemeprevention", sandreCode = Some("INSTALLATIONS.AUTREPROTECTION"), defaultValue = Some(4))
  )
  /**
   * One entry per protection code, all writing the integre flag, which matches the per-param
   * insert or update in importSecuritePersonnel.
   */
  val staffSafety: Seq[ImportParam] = Seq[ImportParam](
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(18)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(2)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(3)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(4)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(5)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(6)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(7)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(8)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(9)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(10)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(11)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(12)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(13)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(14)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(15)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(16)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(17)),
    ImportParam("b", "INST_SECURITE_PERSONNEL", "integre", sandreCode = Some("INSTALLATIONS.PROTECTIONPERSONNEL"), defaultValue = Some(19))
  )

  /**
   * Four groups of five columns each, with nomgroupe as the key that importElecMecEquipment
   * requires in every group.
   */
  val electroMecEquipment: Seq[ImportParam] = Seq[ImportParam](
    ImportParam("s", "inst_equipements_electro", "nomgroupe", group = Some(1)),
    ImportParam("n", "inst_equipements_electro", "debitnominal", group = Some(1)),
    ImportParam("n", "inst_equipements_electro", "hmt", group = Some(1)),
    ImportParam("n", "inst_equipements_electro", "nbpompes", group = Some(1)),
    ImportParam("b", "inst_equipements_electro", "antibelier", group = Some(1)),
    ImportParam("s", "inst_equipements_electro", "nomgroupe", group = Some(2)),
    ImportParam("n", "inst_equipements_electro", "debitnominal", group = Some(2)),
    ImportParam("n", "inst_equipements_electro", "hmt", group = Some(2)),
    ImportParam("n", "inst_equipements_electro", "nbpompes", group = Some(2)),
    ImportParam("b", "inst_equipements_electro", "antibelier", group = Some(2)),
    ImportParam("s", "inst_equipements_electro", "nomgroupe", group = Some(3)),
    ImportParam("n", "inst_equipements_electro", "debitnominal", group = Some(3)),
    ImportParam("n", "inst_equipements_electro", "hmt", group = Some(3)),
    ImportParam("n", "inst_equipements_electro", "nbpompes", group = Some(3)),
    ImportParam("b", "inst_equipements_electro", "antibelier", group = Some(3)),
    ImportParam("s", "inst_equipements_electro", "nomgroupe", group = Some(4)),
    ImportParam("n", "inst_equipements_electro", "debitnominal", group = Some(4)),
    ImportParam("n", "inst_equipements_electro", "hmt", group = Some(4)),
    ImportParam("n", "inst_equipements_electro", "nbpompes", group = Some(4)),
    ImportParam("b", "inst_equipements_electro", "antibelier", group = Some(4))
  )

}
