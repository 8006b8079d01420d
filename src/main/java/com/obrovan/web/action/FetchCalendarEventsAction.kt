/*
 * Answers the web side's "fetch_calendar_events" request with the device's calendar events inside
 * a time window, as a JSON array. executeV2 converts the requested window from seconds to
 * milliseconds and loads the calendars off the main thread. It then asks each calendar for its
 * events in that window and turns every event into an object with its times back in seconds, a
 * device-labelled source and an optional ARGB color split by getCalendarColor. Events from all
 * calendars are appended to one array in calendar order.
 */
package com.obrovan.web.action

import com.obmenia.calendarevent.CalendarEvent
import com.obmenia.calendarevent.CalendarEventUtil
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.utils.DeviceUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class FetchCalendarEventsAction :
    BaseV2Action<JSONArray>("fetch_calendar_events") {
    override suspend fun executeV2(actionRequester: ActionRequester, raw: JSONObject): JSONArray {
        // The web side sends seconds; calendar queries use milliseconds
        val startDate = (raw.optJSONObject("data")?.optLong("startDate") ?: 0L) * 1000L
        // If the "data" object or its key is missing, optLong yields 0, so that end of the window
        // falls at the epoch.
        val endDate = (raw.optJSONObject("data")?.optLong("endDate") ?: 0L) * 1000L

        // The calendar provider is read on the IO dispatcher, and the suspend call resumes here
        // with the list.
        val calendarEvents = withContext(Dispatchers.IO) {
            CalendarEventUtil.getCalendarEvents(actionRequester.activity, null, null)
        }

        val eventsArray = JSONArray()

        for (calendarEvent in calendarEvents) {
            calendarEvent.getCalendarEvents(startDate, endDate, 50)
                .map { event ->
                    JSONObject().apply {
                        put("eventId", event.id)
                        put("title", event.title)
                        put("description", event.desc)
                        // Milliseconds go back to seconds by integer division, so 1700000000999
                        // becomes 1700000000.
                        put("startAt", event.start / 1000)
                        put("endAt", event.end / 1000)
                        put("allDay", event.allDay)
                        put("calendarId", event.calendarId)
                        put("location", event.location)
                        put("platform", "android")
                        put(
                            "source", actionRequester.activity.getString(
                                R.string.f_calendar_name,
                                DeviceUtil.getReadableDeviceName()
                            )
                        )
                        put("sourceId", event.calendarId)
                        // The English locale keeps lowercasing the same on every device language.
                        put("status", event.status.name.lowercase(Locale.ENGLISH))
                        // When there is no color, the value put is null, which org.json treats as
                        // removing "color", so the key is absent.
                        put("color", getCalendarColor(event))
                    }
                }
                .forEach { eventsArray.put(it) }
        }

        return eventsArray
    }

    private fun getCalendarColor(calendarEvent: CalendarEvent): JSONObject? {
        if (calendarEvent.calendarColor == null) return null

        return JSONObject().apply {
            calendarEvent.calendarColor?.let {
                // Each channel is masked, shifted down and limited to 0..255; for example
                // 0x80FF8000 gives alpha 128, red 255, green 128 and blue 0.
                put("alpha", (it and 0xFF000000.toInt() shr 24) and 0xFF)
                put("red", (it and 0x00FF0000 shr 16) and 0xFF)
                put("green", (it and 0x0000FF00 shr 8) and 0xFF)
                put("blue", it and 0x000000FF)
            }
        }
    }
}
