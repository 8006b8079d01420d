/*
 * Tells whether code runs in the app's main process by comparing the current process name with the
 * package name. From Android P the name comes from Application.getProcessName; earlier versions
 * read /proc/<pid>/cmdline.
 */
package com.obmenia.utils

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

object ProcessUtil {

    fun isMainProcess(context: Context): Boolean {
        val packageName = context.packageName
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            getProcessName(Process.myPid())
        }
        // A name that cannot be determined counts as the main process.
        return processName == null || processName.equals(packageName)
    }

    fun getProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            var processName = reader.readLine()
            if (processName.isNullOrEmpty().not()) {
                // Trimming characters up to ' ' strips trailing NUL padding and whitespace left in
                // the cmdline line.
                processName = processName.trim { it <= ' ' }
            }
            return processName
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }
        return null
    }

}
