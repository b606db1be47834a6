package com.example.nexttrain

import android.content.Context

/**
 * Leaves the station editor: a station left without a name is removed, then [onBack] runs.
 */
internal fun StationEditScreenLeave(
    data: AppData,
    id: String,
    existing: Station,
    ctx: Context,
    onBack: () -> Unit,
) {
    if (existing.name.isBlank() && data.station(id) != null) {
        Repo.update(ctx) { d -> d.copy(stations = d.stations.filterNot { it.id == id }) }
    }
    onBack()
}
