package com.example.nexttrain

import kotlinx.serialization.Serializable

/**
 * One departure as entered. [hour] may be 24 or more for trains after midnight that belong to
 * the previous day's timetable.
 */
@Serializable
data class Departure(
    val hour: Int,
    val minute: Int,
    val note: String = "",
) {
    /** Minutes from midnight of the timetable's day; used for ordering, not stored. */
    val sortKey: Int get() = hour * 60 + minute

    /** The time as entered, e.g. "7:05" or "24:15". */
    fun display(): String = "%d:%02d".format(hour, minute)
}
