/*
 * Supplies the reflected KType of the Expo Promise class on each call.
 */
package expo.modules.veilcrypto

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PromiseTypeProvider2 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
