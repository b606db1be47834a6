package com.example.nexttrain

import android.content.Context

/**
 * Applies [block] to the station [id] through [Repo.update]. With no such station yet, the block
 * gets a new `Station(id, "")` and the result is appended, so a new station is saved on its
 * first change.
 */
fun mutateStation(ctx: Context, id: String, block: (Station) -> Station) {
    Repo.update(ctx) { data ->
        val stations = if (data.stations.any { it.id == id }) {
            data.stations.map { if (it.id == id) block(it) else it }
        } else {
            data.stations + block(Station(id, ""))
        }
        data.copy(stations = stations)
    }
}

/** Applies [block] to the timetable [id] of station [stationId], appending a new one as [mutateStation] does. */
fun mutateTimetable(ctx: Context, stationId: String, id: String, block: (Timetable) -> Timetable) {
    mutateStation(ctx, stationId) { st ->
        val timetables = if (st.timetables.any { it.id == id }) {
            st.timetables.map { if (it.id == id) block(it) else it }
        } else {
            st.timetables + block(Timetable(id, ""))
        }
        st.copy(timetables = timetables)
    }
}
