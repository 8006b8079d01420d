/*
 * Runs as a WorkManager worker that refreshes the widgets through UpdateAppWidgetUtil, tagging the
 * call with its origin, and always reports success.
 */
package com.obrovan.appwidget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obmenia.utils.log.LogUtil

class UpdateAppWidgetTask(val context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    companion object {
        private const val TAG = "UpdateAppWidgetTask"
        /**
         * Public alias of TAG for tagging this worker's requests.
         */
        const val WORK_TASK_TAG = TAG
    }

    override fun doWork(): Result {
        LogUtil.d(TAG, "[doWork]")
        UpdateAppWidgetUtil.update(context, "$TAG-doWork")
        return Result.success()
    }
}
