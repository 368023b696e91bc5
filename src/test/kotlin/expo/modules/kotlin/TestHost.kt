/*
 * Sets up the fake Expo runtime for the tests. Modules are created by reflection and share one
 * AppContext, whose event callback appends to a synchronized list, so events from the main thread
 * and from worker threads land in one record. An AsyncFunction runs on its own thread while the
 * calling thread keeps idling the paused main looper. Work the module posts to the main thread,
 * such as a biometric prompt, can therefore run and settle the promise. The companion holds the
 * setup around that: reading the module list, installing a fake distributor, and answering or
 * cancelling a prompt.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricPrompt
import android.hardware.biometrics.IBiometricServiceReceiver
import android.os.Looper
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.Collections
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part, as the Expo runtime does it in an app, under Robolectric: creates the modules
 * that expo-module.config.json names, runs their definitions and handlers, calls their functions
 * (an AsyncFunction on a worker thread while the main looper runs) and keeps the events they send.
 */
class TestHost(context: Context, activity: Activity? = null) {
  /**
   * Synchronized because callAsync's worker thread can send events while the test thread reads
   * them; iterate it inside synchronized(events).
   */
  val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())
  val appContext = AppContext(context, activity) { name, body -> events += name to body }

  /** Creates a module by class name, runs its definition and its OnCreate handlers. */
  fun create(className: String): ModuleDefinitionData {
    // The class needs a public no-argument constructor. A name that is not on the classpath throws
    // ClassNotFoundException.
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    // Set before definition() runs, because appContext is lateinit and the module's handlers may
    // read it.
    module.appContext = appContext
    return module.definition().also { it.run("OnCreate") }
  }

  /**
   * Calls an AsyncFunction on a worker thread and runs the main looper until it settles;
   * [onIdle] runs between looper turns, e.g. to answer a biometric prompt.
   */
  fun callAsync(def: ModuleDefinitionData, name: String, vararg args: Any?, onIdle: () -> Unit = {}): Settled {
    val promise = Settled()
    // If the function throws, the thread simply ends and the promise stays unsettled, with value,
    // code and message all null.
    val worker = thread { def.call(name, args.toList(), promise) }
    while (worker.isAlive) {
      // Runs what the worker posted to the main thread, then lets onIdle act on it, then waits at
      // most 5 ms before checking the worker again.
      shadowOf(Looper.getMainLooper()).idle()
      onIdle()
      worker.join(5)
    }
    // One more turn, for tasks the worker posted just before it ended.
    shadowOf(Looper.getMainLooper()).idle()
    return promise
  }

  companion object {
    /** The module classes that expo-module.config.json registers for Android. */
    fun configuredModules(): List<String> {
      // The path is resolved against the JVM's working directory, so the tests must run from the
      // module's root.
      val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
      return (0 until names.length()).map { names.getString(it) }
    }

    /** Installs another app that lists itself as a UnifiedPush distributor. */
    fun installDistributor(context: Context, packageName: String) {
      // Exported, so that a package-manager query from another app can find it.
      val receiver = ActivityInfo().apply {
        this.packageName = packageName
        name = "$packageName.RegisterReceiver"
        exported = true
      }
      shadowOf(context.packageManager).apply {
        installPackage(PackageInfo().apply { this.packageName = packageName })
        addOrUpdateReceiver(receiver)
        addIntentFilterForReceiver(ComponentName(packageName, receiver.name), IntentFilter("org.unifiedpush.android.distributor.REGISTER"))
      }
    }

    /** Answers the open biometric prompt with success, handing back its CryptoObject. */
    fun succeedPrompt() {
      // onIdle runs on every looper turn, so there is usually no prompt and the call does nothing.
      val prompt = ShadowBiometricPrompt.getCurrentPrompt() ?: return
      // Reset before answering, so the next turn does not answer the same prompt again.
      ShadowBiometricPrompt.reset()
      ReflectionHelpers.getField<IBiometricServiceReceiver>(prompt, "mBiometricServiceReceiver")
        .onAuthenticationSucceeded(BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
    }

    /** Cancels the open biometric prompt as the user would. */
    fun cancelPrompt() {
      // The shadow delivers USER_CANCELED to the module's callback, as a dismissed dialog would.
      if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "User canceled")
      }
    }
  }
}

/** What JS gets back from an AsyncFunction: its value, or its rejection's code and message. */
class Settled : Promise {
  /**
   * Written on the worker thread and read on the test thread.
   */
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  /**
   * The cause is dropped; only code and message reach the test.
   */
  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
  }
}
