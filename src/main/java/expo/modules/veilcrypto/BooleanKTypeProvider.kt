/*
 * Supplies the reflected Kotlin type of Boolean as a zero-argument function.
 */
package expo.modules.veilcrypto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanKTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
