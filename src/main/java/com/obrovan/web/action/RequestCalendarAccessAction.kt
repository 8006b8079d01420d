/*
 * Asks for calendar read permission for the page and returns the outcome as the action's Boolean
 * result. When permission is granted, it also posts HasCalendarAccessEvent through postByRx.
 */
package com.obrovan.web.action

import com.obmenia.calendarevent.CalendarEventUtil
import com.obmenia.extension.postByRx
import com.obrovan.event.HasCalendarAccessEvent
import org.json.JSONObject

class RequestCalendarAccessAction : BaseV2Action<Boolean>("request_calendar_access") {
    override suspend fun executeV2(actionRequester: ActionRequester, raw: JSONObject): Boolean {
        return CalendarEventUtil.requestReadCalendarPermission(actionRequester.activity).also { success ->
            if (success) {
                HasCalendarAccessEvent().postByRx()
            }
        }
    }
}
