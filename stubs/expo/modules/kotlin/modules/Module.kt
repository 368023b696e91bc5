/*
 * Stand-in for the Expo runtime's Module base class (expo-modules-core). The host creates the
 * module, sets its appContext, then runs its definition.
 */
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle? = Bundle.EMPTY) = appContext.onEvent(name, body)

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}
