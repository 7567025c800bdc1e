package start

import play.api.inject.guice.GuiceApplicationBuilder
import play.api.{Application, Mode, Play}

/** Starts the service: builds the Play application from application.conf with Guice (the root Module) and keeps it running. */
object Main {
  def buildApplication(): Application = new GuiceApplicationBuilder().in(Mode.Prod).build()

  def main(args: Array[String]): Unit = {
    val application = buildApplication()
    Play.start(application)
    sys.addShutdownHook(Play.stop(application))
    Thread.currentThread().join()
  }
}
