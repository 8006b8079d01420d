/*
 * These look up an enum constant by calling the type's static values method through reflection,
 * either by constant name or by predicate, and return the first match or null.
 */
package com.obmenia.ktx.extension

import java.lang.reflect.InvocationTargetException

/**
 * Matching is on the constant name and is case-sensitive; for example "SUB" finds SkuType.SUB but
 * "inapp/sub" gives null, since the type string is never compared.
 */
inline fun <reified T : Enum<T>> enumFrom(type: String): T? {
    return try {
        T::class.java.getDeclaredMethod("values")
            .invoke(null)
            .let { it as Array<T> }.find {
                it.name == type
            }
    } catch (e: NoSuchMethodException) {
        throw RuntimeException(e)
    } catch (e: IllegalAccessException) {
        throw RuntimeException(e)
    } catch (e: InvocationTargetException) {
        throw RuntimeException(e)
    }
}

inline fun <reified T : Enum<T>> enumFrom(predicate: (T) -> Boolean): T? {
    return try {
        T::class.java.getDeclaredMethod("values")
            .invoke(null)
            .let { it as Array<T> }.find {
                predicate(it)
            }
    } catch (e: NoSuchMethodException) {
        throw RuntimeException(e)
    } catch (e: IllegalAccessException) {
        throw RuntimeException(e)
    } catch (e: InvocationTargetException) {
        throw RuntimeException(e)
    }
}
