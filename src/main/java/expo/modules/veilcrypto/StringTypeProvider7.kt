/*
 * Supplies the reflected KType of String each time it is invoked.
 */
package expo.modules.veilcrypto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StringTypeProvider7 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
