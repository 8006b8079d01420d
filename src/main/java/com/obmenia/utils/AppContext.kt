package com.obmenia.utils

import android.app.Application
import android.content.Context

/**
 * Holds the Application, set once by MainApplication. Java calls getAppContext()/getContext();
 * Kotlin may also read the property form AppContext.appContext.
 */
object AppContext {

    private lateinit var application: Application

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun getAppContext(): Application = application

    @JvmStatic
    fun getContext(): Context = application

    // The getter is renamed on the JVM so it does not clash with getAppContext().
    @get:JvmName("appContextProperty")
    val appContext: Application
        get() = application
}
