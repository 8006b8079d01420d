package com.obrovan.taskmanager

import com.obrovan.model.ElisiDate
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// handle migration stuff
object TaskUtil {
    @Throws(JSONException::class)
    fun fixV1Doc(item: JSONObject): JSONObject {
        // A missing "docType" gives an empty string, which matches neither branch, so the item is
        // returned as it was.
        val docType = item.optString("docType")
        // Parses the old record keys, which are in yyyy-MM-dd form.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        if (docType == "task") {
            val doc = JSONObject(item.optString("doc"))
            // check if it is period or todo
            val intervalType = doc.optString("intervalType")

            if (intervalType.isNotEmpty()) {
                item.put("doc_type", "period")

                // getJSONObject and getJSONArray throw JSONException when "associated" or
                // "dateRange" is missing, which is why the function declares it.
                val associated = doc.getJSONObject("associated")
                val dateRange = associated.getJSONArray("dateRange")

                val dateFormat = SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH)

                // dateRange values are seconds, so they are multiplied by 1000; a missing or zero
                // entry (optLong gives 0) leaves startDay unset.
                dateRange.optLong(0).takeIf {
                    it != 0L
                }?.let {
                    doc.put("startDay", dateFormat.format(it * 1000))
                }

                dateRange.optLong(1).takeIf {
                    it != 0L
                }?.let {
                    doc.put("endDay", dateFormat.format(it * 1000))
                }

                doc.optJSONObject("records")?.let {
                    val newJSONObj = JSONObject()

                    val keys = it.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()

                        // keys that are not dates are skipped
                        val time = try {
                            // Any parse failure, including a null result turned into an exception,
                            // skips the key through continue.
                            checkNotNull(format.parse(key)).time
                        } catch (e: Exception) {
                            continue
                        }
                        val elisiDate = ElisiDate.from(time)
                        val record = it.getJSONObject(key)
                        // Two source keys that fall on the same year, week and day overwrite each
                        // other here.
                        val newKey = "${elisiDate.year}_${elisiDate.week}_${elisiDate.day}"
                        // The boolean done is derived from whether doneAt is non-zero.
                        record.put("done", record.optLong("doneAt") != 0L)
                        newJSONObj.put(newKey, record)
                    }

                    doc.put("records", newJSONObj)
                }

                doc.put("content", doc.optString("title"))
            } else {
                item.put("doc_type", "todo")

                // Uses associated.date when it is positive and otherwise falls back to createAt;
                // either is in seconds, and if both are missing the time is 0.
                val timeInMillis =  (doc.optJSONObject("associated")?.run {
                    optLong("date").let {
                        if (it > 0) it
                        else null
                    }
                } ?: doc.optLong("createAt")) * 1000
                val elisiDate = ElisiDate.from(timeInMillis)

                doc.put("week_day", elisiDate.day)
                doc.put("year_wk", "${elisiDate.year}_${elisiDate.week}")
                doc.put("done", doc.optLong("doneAt") != 0L)
            }

            item.put("doc", doc.toString())
        } else if (docType == "habit") {
            item.put("doc_type", "habit")

            val doc = JSONObject(item.optString("doc"))

            val associated = doc.getJSONObject("associated")
            val dateRange = associated.getJSONArray("dateRange")

            val dateFormat = SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH)

            dateRange.optLong(0).takeIf {
                it != 0L
            }?.let {
                doc.put("startDay", dateFormat.format(it * 1000))
            }

            dateRange.optLong(1).takeIf {
                it != 0L
            }?.let {
                doc.put("endDay", dateFormat.format(it * 1000))
            }

            doc.optJSONObject("records")?.let {
                val newJSONObj = JSONObject()

                val keys = it.keys()
                while (keys.hasNext()) {
                    val key = keys.next()

                    // keys that are not dates are skipped
                    val time = try {
                        checkNotNull(format.parse(key)).time
                    } catch (e: Exception) {
                        continue
                    }
                    val elisiDate = ElisiDate.from(time)

                    val data = it.getJSONObject(key)
                    // Habit records are grouped by week: each year_week key maps to an object
                    // keyed by day number, so two days of one week share a single inner object.
                    val newKey = "${elisiDate.year}_${elisiDate.week}"
                    val record = (newJSONObj.optJSONObject(newKey) ?: JSONObject()).apply {
                        put(elisiDate.day.toString(), data)
                    }

                    newJSONObj.put(newKey, record)
                }

                doc.put("records", newJSONObj)
            }

            // Converts the boolean dayPlan into seven objects stored under "data"; an index past
            // the end of dayPlan reads as false through optBoolean.
            doc.optJSONArray("dayPlan")?.let { dayPlan ->
                val newDayPlan = JSONArray()
                (0..6).forEach { index ->
                    newDayPlan.put(index, JSONObject().apply {
                        put("designed", dayPlan.optBoolean(index))
                    })
                }
                doc.put("data", newDayPlan)
            }

            doc.put("showInWeekly", true)

            item.put("doc", doc.toString())
        }
        // The same object that was passed in, now changed.
        return item
    }

}
