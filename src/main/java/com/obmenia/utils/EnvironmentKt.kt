@file:JvmName("EnvironmentKt")

package com.obmenia.utils

/**
 * A mutable global. It stays PRODUCTION unless something assigns DEV.
 */
var sAppEnvironment = Environment.PRODUCTION
