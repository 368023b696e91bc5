/*
 * Stand-in for the Expo runtime's AppContext (expo-modules-core), which the host app hands each
 * module: its Android context, the activity in front, and where the module's events go.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/**
 * currentActivity can be set here, so a test can take the activity away; the Expo runtime's
 * AppContext only reports it.
 */
class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity? = null,
  /** Host side: receives every event a module sends, by name, with its body. */
  val onEvent: (name: String, body: Any?) -> Unit = { _, _ -> },
)
