@file:JvmName("EnvironmentKt")

package com.obmenia.utils

/**
 * A mutable global. It stays PRODUCTION unless something assigns DEV.
 */
var APP_ENVIRONMENT = Environment.PRODUCTION

fun setSAppEnvironment(environment: Environment) {
    APP_ENVIRONMENT = environment
}
