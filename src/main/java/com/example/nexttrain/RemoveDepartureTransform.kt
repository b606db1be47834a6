/*
 * Timetable transform returning a copy without the departure at index; an out-of-range index keeps
 * every departure.
 */
package com.example.nexttrain

internal class RemoveDepartureTransform(
    private val index: Int
) : (Timetable) -> Timetable {
    override fun invoke(timetable: Timetable): Timetable {
        return timetable.copy(departures = timetable.departures.filterIndexed { i, _ -> i != index })
    }
}
