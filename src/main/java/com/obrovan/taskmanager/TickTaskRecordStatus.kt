package com.obrovan.taskmanager

/**
 * The states a tick record can report.
 */
enum class TickTaskRecordStatus {
    START_TICK,
    TICKED,
    FAILED
}
