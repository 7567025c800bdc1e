import com.google.inject.AbstractModule
import controllers.module.PingModuleController
import controllers.module.PgsseModuleController
import controllers.module.InstallationModuleController

/** Loaded by Play; builds the module controllers at start so that their queues are consumed at once. */
class Module extends AbstractModule {
  override def configure(): Unit = {
    bind(classOf[PingModuleController]).asEagerSingleton()
    bind(classOf[PgsseModuleController]).asEagerSingleton()
    bind(classOf[InstallationModuleController]).asEagerSingleton()
  }
}
