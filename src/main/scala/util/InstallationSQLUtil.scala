package util

import fr.aquasys.utils.{InstallationTypeUtil, StringUtil}

object InstallationSQLUtil {

  /**
   * Returns a fragment starting with " and (" to append to an existing WHERE clause. For example,
   * a search of a'b becomes '%a''b%' before normalization, so it matches any text containing a'b.
   * A null searchValue becomes the text null via String.valueOf.
   */
  def installationSearchSQL(
                        searchValue: String,
                        installationType: Int
                      ): String = {

    // single quotes are doubled so the value stays inside the SQL literal
    implicit val normSearch: String = StringUtil.normalize("'%" + String.valueOf(searchValue).replace("'", "''") + "%'")
    // Unmatched types fall back to the generic installation search. normSearch is the implicit
    // every condition builder below picks up.
    installationType match {
      case InstallationTypeUtil.BOREHOLE             => getBoreholeSQL()
      case InstallationTypeUtil.INDUSTRIAL_SITE      => getIndusSiteSQL()
      case InstallationTypeUtil.STEP                 => getSTEPSQL()
      case InstallationTypeUtil.TANK                 => getTankSQL()
      case InstallationTypeUtil.FLOW_OBSTRUCTION     => getFlowObstructionSQL()
      case InstallationTypeUtil.NETWORK              => getNetworkSQL()
      case _                                         => getInstallationSQL()
    }
  }

  /**
    * Create the "when" condition to do a search on flow obstruction
    *
    * @return the appended sql condition
    */
  def getFlowObstructionSQL()(implicit searchValue: String): String = {
    // The enclosing query must define the aliases i, obs and com.
    val conditions = List(
      getIdSQL(),
      getNameSQL(),
      getBiefSQL(),
      getTownNameSQL()
    ).mkString(" or ")

    // Parentheses keep the OR-ed conditions from mixing with the surrounding AND clauses.
    s" and (${conditions})"
  }

  /**
    * Create the "when" condition to do a search on a tank
    *
    * @return the appended sql condition
    */
  def getTankSQL()(implicit searchValue: String): String = {
    val conditions = Seq(
      getIdSQL(),
      getCodeSQL(),
      getNameSQL(),
      getInstallationTypeLabelSQL(),
      getTownNameSQL(),
      getOperatorNameSQL(),
      getAdministratorNameSQL(),
      getDataOriginSQL(),
      getInternalRefSQL(),
      getParcelCodeSQL()
    ).mkString(" or ")

    s" and (${conditions})"
  }

  /**
    * Create the "when" condition to do a search on a STEP
    *
    * @return the appended sql condition
    */
  def getSTEPSQL()(implicit searchValue: String): String = {
    val conditions = Seq(
      getIdSQL(),
      getCodeSQL(),
      getNameSQL(),
      getInstallationTypeLabelSQL(),
      getTownNameSQL(),
      getOperatorNameSQL(),
      getAdministratorNameSQL(),
      getDataOriginSQL(),
      getInternalRefSQL(),
      getParcelCodeSQL()
    ).mkString(" or ")

    s" and (${conditions})"
  }

  /**
    * Create the "when" condition to do a search on an Industrial site
    *
    * @return the appended sql condition
    */
  def getIndusSiteSQL()(implicit searchValue: String): String = {
    // Matches on SIRET instead of id or code. The query must join the aliases si and act1.
    val conditions = List(
      getSiretSQL(),
      getNameSQL(),
      getTownNameSQL(),
      getActivityLabelSQL(),
      getInternalRefSQL()
    ).mkString(" or ")

    s" and (${conditions})"
  }

  /**
    * Create the "when" condition to do a search on a borehole
    *
    * @return the appended sql condition
    */
  def getBoreholeSQL()(implicit searchValue: String): String = {
    // Matches on field mode and aquifer instead of type label and parcel. The query must define
    // the aliases f and a.
    val conditions = Seq(
      getIdSQL(),
      getCodeSQL(),
      getNameSQL(),
      getTownNameSQL(),
      getFieldModeSQL(),
      getAquiferSQL(),
      getOperatorNameSQL(),
      getAdministratorNameSQL(),
      getDataOriginSQL(),
      getInternalRefSQL(),
    ).mkString(" or ")

    s" and (${conditions})"
  }

  /**
    * Create the "when" condition to do a search on installation
    *
    * @return the appended sql condition
    */
  def getInstallationSQL()(implicit searchValue: String): String = {
    val conditions = Seq(
      getIdSQL(),
      getCodeSQL(),
      getNameSQL(),
      getInstallationTypeLabelSQL(),
      getTownNameSQL(),
      getOperatorNameSQL(),
      getAdministratorNameSQL(),
      getDataOriginSQL(),
      getInternalRefSQL(),
      getParcelCodeSQL()
    ).mkString(" or ")

    s" and (${conditions})"
  }

  /**
    * Create the "when" condition to do a search on a network
    *
    * @return the appended network filter
    */
  def getNetworkSQL()(implicit searchValue: String): String = {
    // Matches on linked UDIs, matter and nature. The query must define the aliases lienResUdi and
    // ar.
    val conditions = Seq(
      getIdSQL(),
      getCodeSQL(),
      getNameSQL(),
      getLinkedUdisSQL(),
      getLinkedMatterSQL(),
      getLinkedNatureSQL(),
      getOperatorNameSQL(),
      getAdministratorNameSQL()
    ).mkString(" or ")

    s" and (${conditions})"
  }

  /**
    * Create the condition matching the installation id
    *
    * @param searchValue    the searched value in installations
    * @return               the appended sql condition
    */
  def getIdSQL()(implicit searchValue: String): String =
    "i.codeinstallation::varchar(255) LIKE " + searchValue

  /**
    * Create the condition matching the installation code
    *
    * @param searchValue    the searched value in installations
    * @return               the appended sql condition
    */
  def getCodeSQL()(implicit searchValue: String): String =
    // The column and the search literal both go through StringUtil.normalize, so LIKE compares
    // them in the same form.
    StringUtil.normalize("i.identifiant") + " LIKE " + searchValue

  /**
    *
    * @param searchValue    the searched value in installations
    * @return               the appended sql condition
    */
  def getNameSQL()(implicit searchValue: String): String =
    StringUtil.normalize("i.nom") + " LIKE " + searchValue

  /**
    *
    * @param searchValue    the searched value in installations
    * @return               the appended sql condition
    */
  def getInstallationTypeLabelSQL()(implicit searchValue: String): String =
    StringUtil.normalize("ait.libelle") + " LIKE " + searchValue

  /**
    *
    * @param searchValue    the searched value in installations
    * @return               the appended sql condition
    */
  def getTownNameSQL()(implicit searchValue: String): String =
    // The town is matched as "name [code]". For example, name X and code 123 give "X [123]", so a
    // search on the code alone also matches.
    StringUtil.normalize("concat(coalesce(com.nom, ''), ' [', com.codecommune, ']')") + " LIKE " + searchValue

  def getOperatorNameSQL()(implicit searchValue: String): String =
    StringUtil.normalize("operator.operatorName") + " LIKE " + searchValue

  def getAdministratorNameSQL()(implicit searchValue: String): String =
    StringUtil.normalize("administrator.administratorName") + " LIKE " + searchValue

  def getDataOriginSQL()(implicit searchValue: String): String =
    StringUtil.normalize("i.originedonnees") + " LIKE " + searchValue

  def getInternalRefSQL()(implicit searchValue: String): String =
    // The lienInstInt alias must be joined for this condition to resolve.
    StringUtil.normalize("lienInstInt.internalRef") + " LIKE " + searchValue

  def getParcelCodeSQL()(implicit searchValue: String): String =
    // The parcel is matched as "parcelle section", in that order.
    StringUtil.normalize("concat(geo.parcelle, ' ', geo.section)") + " LIKE " + searchValue

  def getFieldModeSQL()(implicit searchValue: String): String =
    // Matches the label getSandreLabel returns for the stored code, not the raw code.
    StringUtil.normalize("getSandreLabel('PIEZOMETRES.MODEGISEMENT', f.modegisement)") + " LIKE " + searchValue

  def getAquiferSQL()(implicit searchValue: String): String =
    StringUtil.normalize("a.libelle") + " LIKE " + searchValue

  def getSiretSQL()(implicit searchValue: String): String =
    StringUtil.normalize("si.siret") + " LIKE " + searchValue

  def getActivityLabelSQL()(implicit searchValue: String): String =
    StringUtil.normalize("act1.libelle") + " LIKE " + searchValue

  def getBiefSQL()(implicit searchValue: String): String =
    // The code is cast to integer before the label lookup.
    StringUtil.normalize("getSandreLabel('OBSTACLE.BIEF', obs.codebief::integer)") + " LIKE " + searchValue

  def getLinkedUdisSQL()(implicit searchValue: String): String =
    StringUtil.normalize("lienResUdi.udis") + " LIKE " + searchValue

  def getLinkedMatterSQL()(implicit searchValue: String): String =
    StringUtil.normalize("getSandreLabel('RESEAUX.MATIERE', ar.codematiere::integer)") + " LIKE " + searchValue

  def getLinkedNatureSQL()(implicit searchValue: String): String =
    StringUtil.normalize("getSandreLabel('RESEAUX.NATURE', ar.codenature::integer)") + " LIKE " + searchValue

}
