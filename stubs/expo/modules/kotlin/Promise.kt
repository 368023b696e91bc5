/*
 * Stand-in for the Expo runtime's Promise (expo-modules-core): an AsyncFunction settles it once;
 * the host implements it and hands the result on to JS.
 */
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)

  fun reject(exception: CodedException) = reject(exception.code, exception.message, exception.cause)
}
