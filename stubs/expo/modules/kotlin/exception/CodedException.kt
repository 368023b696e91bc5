/*
 * Stand-in for the Expo runtime's CodedException (expo-modules-core): an error whose code reaches
 * JS as the rejection's code.
 */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
