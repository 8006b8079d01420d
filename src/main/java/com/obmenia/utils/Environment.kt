package com.obmenia.utils

/**
 * The environments the app can run in. sAppEnvironment holds the current one.
 */
enum class Environment {
    DEV, PRODUCTION
}
