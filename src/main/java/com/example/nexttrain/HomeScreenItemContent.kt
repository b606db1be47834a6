/*
 * Shows one station's entry in a home screen list as a Card, passing the station, both date sets,
 * upcoming entries and the shared time state unchanged to HomeScreenCardBody.
 */
package com.example.nexttrain

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalDateTime

@Composable
internal fun LazyItemScope.HomeScreenItemContent(
    station: Station,
    extra: Set<LocalDate>,
    excluded: Set<LocalDate>,
    next: List<Schedule.Entry>,
    now: MutableState<LocalDateTime>,
) {
    Card {
        // The time state is forwarded rather than read here, so this Card does not read the
        // current time itself.
        HomeScreenCardBody(station, extra, excluded, next, now)
    }
}
