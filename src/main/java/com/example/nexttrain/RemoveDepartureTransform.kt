package com.example.nexttrain

internal class RemoveDepartureTransform(
    private val index: Int
) : (Timetable) -> Timetable {
    override fun invoke(it: Timetable): Timetable {
        // Removes by position: one duplicate only; an out-of-range index removes nothing.
        return it.copy(departures = it.departures.filterIndexed { i, _ -> i != index })
    }
}
