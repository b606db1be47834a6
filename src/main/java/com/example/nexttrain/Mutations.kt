package com.example.nexttrain

import android.content.Context

/** Applies [block] to the entries that [match]; with none, to [new] and appends the result. */
private fun <T> List<T>.upsert(match: (T) -> Boolean, new: () -> T, block: (T) -> T): List<T> =
    if (any(match)) map { if (match(it)) block(it) else it } else this + block(new())

/**
 * Applies [block] to the station [id] through [Repo.update]. With no such station yet, the block
 * gets a new `Station(id, "")` and the result is appended, so a new station is saved on its
 * first change.
 */
fun mutateStation(ctx: Context, id: String, block: (Station) -> Station) {
    Repo.update(ctx) { data -> data.copy(stations = data.stations.upsert({ it.id == id }, { Station(id, "") }, block)) }
}

/** Applies [block] to the timetable [id] of station [stationId], appending a new one as [mutateStation] does. */
fun mutateTimetable(ctx: Context, stationId: String, id: String, block: (Timetable) -> Timetable) {
    mutateStation(ctx, stationId) { st -> st.copy(timetables = st.timetables.upsert({ it.id == id }, { Timetable(id, "") }, block)) }
}
