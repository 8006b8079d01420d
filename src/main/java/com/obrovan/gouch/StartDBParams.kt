/*
 * Holds Gson-mapped parameters for starting a database and derives the database URL from them.
 */
package com.obrovan.gouch

import com.google.gson.annotations.SerializedName

data class StartDBParams(
    @SerializedName("user_id") val uid: String,
    val token: String,
    val url: String,
    @SerializedName("couchdb_name") val dbName: String,
) {
    /**
     * Recomputed on each read; url "a" and dbName "b" give "a/b".
     */
    val dbUrl: String
        get() = "$url/$dbName"
}
