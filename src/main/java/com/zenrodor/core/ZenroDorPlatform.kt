/*
 * Holds a push platform name with a token, as handed to onRegisterSucceed.
 */
package com.zenrodor.core

data class ZenroDorPlatform(val platformName: String, val token: String)
