/*
 * Serializable station with optional coordinates, a radius defaulting to 700, and its timetables.
 */
package com.example.nexttrain

import kotlinx.serialization.Serializable

@Serializable
data class Station(
    val id: String,
    val name: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val radiusM: Int = 700,
    val timetables: List<Timetable> = emptyList(),
)
