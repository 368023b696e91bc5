/*
 * On each screen capture Android reports, sends an onScreenCapture event with kind set to
 * screenshot through the module.
 */
package expo.modules.veilcrypto

import android.app.Activity

internal class VeilCryptoModuleScreenCaptureCallback(val module: VeilCryptoModule) : Activity.ScreenCaptureCallback {
  override fun onScreenCaptured() {
    module.sendEvent("onScreenCapture", mapOf("kind" to "screenshot"))
  }
}
