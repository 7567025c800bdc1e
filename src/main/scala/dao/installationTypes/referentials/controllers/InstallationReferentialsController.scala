/*
 * Answers an activity request with the full activity list as a JSON string. The message, headers,
 * module and user are not read.
 */
package dao.installationTypes.referentials.controllers

import javax.inject.Inject

import dao.installationTypes.referentials.ActivityDao
import play.api.libs.json._

class InstallationReferentialsController @Inject()(activityDao: ActivityDao) {

  def getActivities(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(activityDao.getAll).toString
  }
}
