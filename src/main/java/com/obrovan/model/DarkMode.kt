/*
 * Dark-mode choices, each carrying an integer code; light uses -1.
 */
package com.obrovan.model

enum class DarkMode(val code: Int) {
    AUTO(0), DARK(1), LIGHT(-1)
}
