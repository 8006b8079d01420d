/*
 * Value holder pairing a task's identity and type with its tick count and status.
 */
package com.obrovan.taskmanager

data class TickTaskRecord(
    val id: String,
    val title: String?,
    val type: Task.Type,
    val updateAtInMs: Long,
    val tickCount: Int,
    val status: TickTaskRecordStatus,
)
