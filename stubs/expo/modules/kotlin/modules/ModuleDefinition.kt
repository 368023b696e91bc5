/*
 * Stand-in for the Expo runtime's module definition DSL (expo-modules-core). The builder records
 * each declaration; the host looks functions up by name, calls them with JS-like arguments (a JS
 * number for an Int parameter is converted) and runs the lifecycle handlers.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleFunction(val async: Boolean, val types: List<KType>, val body: (List<Any?>, Promise?) -> Any?)

class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  val handlers = mutableMapOf<String, MutableList<() -> Unit>>()
  val functions = mutableMapOf<String, ModuleFunction>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) = on("OnCreate", body)

  fun OnDestroy(body: () -> Unit) = on("OnDestroy", body)

  fun OnActivityEntersForeground(body: () -> Unit) = on("OnActivityEntersForeground", body)

  fun OnActivityEntersBackground(body: () -> Unit) = on("OnActivityEntersBackground", body)

  private fun on(event: String, body: () -> Unit) {
    handlers.getOrPut(event) { mutableListOf() } += body
  }

  @JvmName("FunctionWithoutArguments")
  fun Function(name: String, body: () -> Any?) {
    functions[name] = ModuleFunction(false, emptyList()) { _, _ -> body() }
  }

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = ModuleFunction(false, listOf(typeOf<P0>())) { a, _ -> body(a[0] as P0) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = ModuleFunction(true, emptyList()) { _, p -> body(p!!) }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
    functions[name] = ModuleFunction(true, listOf(typeOf<P0>())) { a, p -> body(a[0] as P0, p!!) }
  }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, Promise) -> Unit,
  ) {
    functions[name] = ModuleFunction(true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a, p ->
      body(a[0] as P0, a[1] as P1, a[2] as P2, p!!)
    }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, Promise) -> Unit,
  ) {
    functions[name] = ModuleFunction(true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { a, p ->
      body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, p!!)
    }
  }

  /** Host side: runs the handlers of a lifecycle event, e.g. "OnCreate". */
  fun run(event: String) = handlers[event].orEmpty().forEach { it() }

  /**
   * Host side: calls a function by name with JS-like arguments. A Function returns its result;
   * an AsyncFunction settles [promise], on the calling thread.
   */
  fun call(name: String, args: List<Any?>, promise: Promise? = null): Any? {
    val f = functions[name] ?: throw IllegalArgumentException("no function $name")
    require(f.async == (promise != null)) { "$name needs ${if (f.async) "a" else "no"} promise" }
    // Only an Int parameter gets a JS number converted; the Expo runtime converts numbers for its
    // other types too and rejects a missing argument, which here gives an
    // IndexOutOfBoundsException.
    val converted = args.mapIndexed { i, v -> if (f.types.getOrNull(i)?.classifier == Int::class && v is Number) v.toInt() else v }
    // An exception thrown by the body reaches the caller here, whereas the Expo runtime catches
    // one from an AsyncFunction and rejects the promise with it.
    return f.body(converted, promise)
  }
}
