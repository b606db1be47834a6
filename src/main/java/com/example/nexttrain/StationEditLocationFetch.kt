package com.example.nexttrain

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Fetches the current location and stores it on the station, reporting progress in [snack].
 */
internal suspend fun StationEditLocationFetch(
    ctx: Context,
    snack: MutableState<String?>,
    id: String,
) {
    // Set before the suspending fetch so the progress message stays visible while waiting.
    snack.value = "測位中…"
    val loc = fetchCurrentLocation(ctx = ctx)
    // On null the station is left unchanged.
    if (loc == null) {
        snack.value = "現在地を取得できませんでした"
    } else {
        mutateStation(ctx = ctx, id = id) { st: Station ->
            st.copy(lat = loc.first, lng = loc.second)
        }
        snack.value = "現在地を設定しました"
    }
}
