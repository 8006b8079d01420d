/*
 * Asks for calendar read permission and reads events from the calendar provider. Callers without
 * the permission park their continuations in a shared list, and only the first of them shows a
 * rationale dialog. Either the dialog's cancel button or onRequestPermissionsResult answers every
 * parked caller with the same result and clears the flag, so the host activity must forward its
 * permission results here. getCalendarEvents throws BusinessException when the permission is
 * refused; otherwise it reads all events, drops those outside the range and adds the days of
 * canceled recurring instances to their parent's exDate list.
 */
package com.obmenia.calendarevent

import android.Manifest
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.ktx.extension.resumeSafely
import com.obmenia.utils.AppContext
import com.obmenia.utils.BusinessException
import com.obmenia.utils.IntentUtils
import com.obrovan.widget.CustomDialog
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object CalendarEventUtil {

    /**
     * Tags the system request so onRequestPermissionsResult handles only its own result.
     */
    private const val READ_CALENDAR_PERMISSION_REQUEST_CODE = 200100

    /**
     * Set by the first denied caller and cleared by cancel or by the permission result, so only
     * one dialog is open at a time.
     */
    private var showingRationaleDialog = false
    /**
     * Callers waiting for a single answer; read and cleared by the cancel callback and by
     * onRequestPermissionsResult.
     */
    private val waitPermissionRequests = mutableListOf<CancellableContinuation<Boolean>>()

    /**
     *  请求读取日历权限
     *  1. 如果已授权，直接返回true
     *  2. 如果拒绝，返回false
     */
    suspend fun requestReadCalendarPermission(activity: AppCompatActivity): Boolean {
        // The dialog and the request need the main thread; fetch_calendar_events calls from IO.
        return withContext(Dispatchers.Main) { suspendCancellableCoroutine { continuation ->
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_CALENDAR
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Already granted: answer at once, without the shared list or the dialog.
                continuation.resumeSafely(true)
            } else {
                // Queued even while a dialog is already open, so a later caller gets the first
                // caller's answer.
                waitPermissionRequests.add(continuation)
                if (!showingRationaleDialog) {
                    showingRationaleDialog = true
                    // The flag stays set through the system prompt and is cleared by its result,
                    // so callers meanwhile wait for that result.
                    showRationaleDialog(
                        activity,
                        cancel = {
                            showingRationaleDialog = false
                            waitPermissionRequests.forEach {
                                it.resumeSafely(false)
                            }
                            waitPermissionRequests.clear()
                        },
                        confirm = {
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.READ_CALENDAR),
                                READ_CALENDAR_PERMISSION_REQUEST_CODE
                            )
                        }
                    )
                }
            }
        } }
    }

    /**
     * The dialog cannot be dismissed by touch or back, so only its two buttons close it, and each
     * dismisses before running its callback.
     */
    private fun showRationaleDialog(
        activity: AppCompatActivity,
        cancel: () -> Unit,
        confirm: () -> Unit
    ) {
        CustomDialog(activity)
            .setMessage(activity.resources.getString(R.string.read_calendar_permission_tip))
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                cancel()
            }
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                confirm()
            }
            .setCanceledOnTouchOutside(false)
            .setCancelable(false)
            .show()
    }

    /**
     * 获取日历事件
     * @param startDate 开始日期
     * @param endDate 结束日期
     */
    suspend fun getCalendarEvents(
        activity: AppCompatActivity,
        startDate: Long?,
        endDate: Long?
    ): List<CalendarEvent> {
        // Suspends until the dialog or the system prompt answers when the permission is not yet
        // held.
        val permissionGranted = requestReadCalendarPermission(activity)
        if (!permissionGranted) {
            throw BusinessException(null, activity.resources.getString(R.string.read_calendar_permission_tip))
        } else {
            return getCalendarEventsWithPermission(startDate, endDate)
        }
    }

    /**
     * Keeps events that overlap the range. With startDate 100 and endDate 200, an event from 50 to
     * 150 is kept, one from 250 to 300 is dropped and one from 20 to 90 is dropped. Null bounds
     * become Long.MAX_VALUE and 0, so they set no limit.
     */
    private fun getCalendarEventsWithPermission(startDate: Long?, endDate: Long?): List<CalendarEvent> {
        // No selection is passed, so every event is read and filtering is done in memory; a null
        // cursor yields an empty list.
        val cursor = AppContext.getAppContext().contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            CalendarEvent.projection,
            null,
            null,
            null
        )


        val events = mutableListOf<CalendarEvent>()
        val cancelExDateEvents = mutableListOf<CalendarEvent>()

        cursor?.let {
            while (it.moveToNext()) {
                val event = CalendarEvent.createFromCursor(it)
                if (event.start > endDate ?: Long.MAX_VALUE) {
                    continue
                }
                if (event.end < startDate ?: 0L) {
                    continue
                }
                // A row with an originalId and CANCELED status is a skipped occurrence of a
                // recurring event, not an event to return.
                if (!event.originalId.isNullOrEmpty() && event.status == CalendarEvent.Status.CANCELED) {
                    cancelExDateEvents += event
                } else {
                    events.add(event)
                }
            }
            it.close()
        }

        val df = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)

        //将取消掉的循环日程中的时间点设为循环日程的exDate
        for (e in cancelExDateEvents) {
            // The occurrence's start becomes an eight-digit day string; it is not added again if
            // the parent's exDate already holds it.
            val originalDate = df.format(e.start)
            // Only parents that passed the range filter are found, so a canceled occurrence whose
            // parent lies outside the range, or whose parent has a null exDate, changes nothing.
            val event = events.firstOrNull { e.originalId == it.id }
            event?.exDate?.let {
                if (!it.contains(originalDate)) {
                    it.add(originalDate)
                }
            }
        }
        return events
    }

    fun onRequestPermissionsResult(
        activity: AppCompatActivity,
        requestCode: Int,
        permissions: Array<out String>, grantResults: IntArray
    ) {
        when (requestCode) {
            READ_CALENDAR_PERMISSION_REQUEST_CODE -> {
                // An empty result array, as when the request is interrupted, counts as denied.
                val permissionGranted = grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED
                val iterator = waitPermissionRequests.iterator()
                while (iterator.hasNext()) {
                    val continuation = iterator.next()
                    continuation.resumeSafely(permissionGranted)
                }
                waitPermissionRequests.clear()
                // Cleared only after every waiter is answered, so the next request can show the
                // dialog again.
                showingRationaleDialog = false
                if (!permissionGranted) {
                    // 用户拒绝权限，且不再显示权限说明
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.READ_CALENDAR
                        )
                    ) {
                        // 跳转到设置界面
                        IntentUtils.gotoAppSettings(activity)
                    }
                }
            }
        }
    }
}
