package com.example.nexttrain

import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * The persisted app configuration.
 *
 * `pinnedStationId` overrides `autoStationId` when set.
 */
@Serializable
data class AppData(
    val stations: List<Station> = emptyList(),
    /** User pin. Wins over [autoStationId]. */
    val pinnedStationId: String? = null,
    val autoStationId: String? = null,

    val locationEnabled: Boolean = true,
    /** Periodic location fix interval, in minutes. */
    val locationIntervalMinutes: Int = 15,
    val activeFixEnabled: Boolean = false,

    val lastLocationAt: Long = 0L,
    val lastLocationNote: String = "",

    val extraHolidays: Set<String> = emptySet(),
    val excludedHolidays: Set<String> = emptySet(),
) {
    /**
     * Matches by equality and returns the earliest entry, so with duplicate ids the first in
     * [stations] wins. An id with no match, such as a pin to a removed station, gives null and
     * lets [activeStation] fall through to the next source.
     */
    fun station(id: String?): Station? = stations.firstOrNull { it.id == id }

    /** The station the rest of the app acts on: pin first, then auto-detected, then the first station. */
    fun activeStation(): Station? = station(pinnedStationId) ?: station(autoStationId) ?: stations.firstOrNull()

    /** Extra and excluded holidays as dates; entries that fail to parse are skipped. */
    fun holidayOverrides(): Pair<Set<LocalDate>, Set<LocalDate>> = Pair(
        extraHolidays.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }.toSet(),
        excludedHolidays.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }.toSet(),
    )
}
