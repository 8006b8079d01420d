package com.obmenia.logreport

/**
 * One event for the event log. report() caches it for LogEventReporter to upload.
 */
class LogEvent(private val name: String) {
    private val createdAt = System.currentTimeMillis()
    private val fields = LinkedHashMap<String, Any?>()
    private var message: String? = null

    fun value(key: String, value: Any?): LogEvent {
        fields[key] = value
        return this
    }

    fun msg(msg: String?): LogEvent {
        message = msg
        return this
    }

    fun getTime(): Long = createdAt

    /**
     * The record that is uploaded: name, time, msg when set, then the values.
     */
    fun getValues(): Map<String, Any?> {
        val values = LinkedHashMap<String, Any?>()
        values["name"] = name
        values["time"] = createdAt
        message?.let { values["msg"] = it }
        values.putAll(fields)
        return values
    }

    fun report() {
        LogEventReporter.add(this)
    }
}
