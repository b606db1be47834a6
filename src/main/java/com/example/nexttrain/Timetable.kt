/*
 * Serializable timetable for a set of day types; sorted() returns a copy with departures ordered
 * by sortKey.
 */
package com.example.nexttrain

import kotlinx.serialization.Serializable

@Serializable
data class Timetable(
    val id: String,
    val name: String,
    val dayTypes: Set<DayType> = emptySet(),
    val departures: List<Departure> = emptyList(),
) {
    fun sorted(): Timetable = copy(departures = departures.sortedBy { it.sortKey })
}
