/*
 * Removes matching elements in place, walking from the end so each removal never shifts indices
 * not yet visited.
 */
package com.obmenia.ktx.extension

fun <T> MutableList<T>.compatRemoveIf(predicate: (T) -> Boolean) {
    for (i in size - 1 downTo 0) {
        if (predicate.invoke(get(i))) removeAt(i)
    }
}
