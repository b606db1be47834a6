/*
 * Derives today's date from the shared clock state and passes that date and the two override sets
 * to each Schedule lookup, so every line of the card uses the same day and time.
 */
package com.example.nexttrain

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * The home card: station, today's timetable (or the day type with none), the holiday's name, the
 * next train and the window of departures around now.
 */
@Composable
internal fun ColumnScope.HomeScreenCardBody(
    station: Station,
    extra: Set<LocalDate>,
    excluded: Set<LocalDate>,
    next: List<Schedule.Entry>,
    now: MutableState<LocalDateTime>,
) {
    // The delegated read subscribes this body to the clock, so it recomposes each minute.
    val time by now
    val today = time.toLocalDate()
    Column(Modifier.padding(16.dp)) {
        Text(station.name, style = MaterialTheme.typography.titleLarge)
        val tt = Schedule.timetableFor(station, today, extra, excluded)
        // When no timetable fits today, the line names the day type instead, e.g. 日曜の時刻表なし for a
        // Sunday without one.
        Text(
            tt?.name ?: "${Schedule.dayTypeOf(today, extra, excluded).label}の時刻表なし",
            style = MaterialTheme.typography.bodyMedium,
        )
        Holidays.nameOrNull(today)?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        // Only the first entry of next is shown; an empty list shows no next line.
        next.firstOrNull()?.let { e ->
            Text(
                "次 ${e.departure.display()} (${Schedule.relativeLabel(time, e.at)})",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
    // The window sits below the padded column, still inside the card's column scope.
    HomeScreenWindowContent(Schedule.window(station, time, extra, excluded), now)
}
