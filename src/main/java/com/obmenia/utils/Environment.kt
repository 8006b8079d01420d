package com.obmenia.utils

/**
 * The environments the app can run in. APP_ENVIRONMENT holds the current one.
 */
enum class Environment {
    DEV, PRODUCTION
}

/**
 * A mutable global. It stays PRODUCTION unless something assigns DEV.
 */
var APP_ENVIRONMENT = Environment.PRODUCTION
