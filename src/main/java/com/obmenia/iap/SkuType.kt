/*
 * Two purchase product kinds, each paired with a fixed type string.
 */
package com.obmenia.iap

enum class SkuType(val type: String) {

    IAP("inapp/iap"),

    SUB("inapp/sub")

}
