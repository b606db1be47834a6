/*
 * Picks a timetable for each calendar day and turns a station's departure times into dated,
 * time-ordered entries. A date is classed by day type, with the holiday check overriding the
 * weekday, and that type selects a table through a fallback chain. Entries for the previous,
 * current and next day are merged and sorted. The window and next-departure queries slice that
 * list around the current time. Nothing is cached, so each query rebuilds the entries.
 */
package com.example.nexttrain

import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * 時刻表の選択と「次の列車」計算（純粋ロジック）。
 *
 * 日付ごとに曜日（祝日は HOLIDAY）に合う時刻表を選び、
 * 前日・当日・翌日の 3 日分の発車時刻を時系列に並べて扱う。
 */
object Schedule {

    data class Entry(
        val at: LocalDateTime,
        val departure: Departure,
        val timetableName: String,
    )

    /** 現在時刻の前後のスライス。[nowIndex] は [entries] 内で現在時刻以降の最初の列車の位置（0始まり）。 */
    data class Window(
        val entries: List<Entry>,
        val nowIndex: Int,
    )

    /** 日付をその日の曜日に応じた DayType へ。祝日が優先。 */
    fun dayTypeOf(
        date: LocalDate,
        extra: Set<LocalDate>,
        excluded: Set<LocalDate>,
    ): DayType =
        if (Holidays.isHoliday(date, extra, excluded)) {
            DayType.HOLIDAY
        } else {
            when (date.dayOfWeek) {
                DayOfWeek.MONDAY -> DayType.MON
                DayOfWeek.TUESDAY -> DayType.TUE
                DayOfWeek.WEDNESDAY -> DayType.WED
                DayOfWeek.THURSDAY -> DayType.THU
                DayOfWeek.FRIDAY -> DayType.FRI
                DayOfWeek.SATURDAY -> DayType.SAT
                else -> DayType.SUN
            }
        }

    /**
     * その日に使う時刻表。優先順:
     *  1. dayType を含み、時刻が 1 本以上ある表
     *  2. 祝日なら SUN を含み、時刻が 1 本以上ある表
     *  3. dayType を含む表
     *  4. 祝日なら SUN を含む表
     */
    fun timetableFor(
        station: Station,
        date: LocalDate,
        extra: Set<LocalDate>,
        excluded: Set<LocalDate>,
    ): Timetable? {
        val type = dayTypeOf(date, extra, excluded)
        // At each step the first matching table in station.timetables wins, so list order breaks
        // ties, and a SUN table stands in only on holidays.
        return station.timetables.firstOrNull { type in it.dayTypes && it.departures.isNotEmpty() }
            ?: (if (type == DayType.HOLIDAY) {
                station.timetables.firstOrNull { DayType.SUN in it.dayTypes && it.departures.isNotEmpty() }
            } else {
                null
            })
            ?: station.timetables.firstOrNull { type in it.dayTypes }
            ?: (if (type == DayType.HOLIDAY) {
                station.timetables.firstOrNull { DayType.SUN in it.dayTypes }
            } else {
                null
            })
    }

    fun entries(
        station: Station,
        now: LocalDateTime,
        extra: Set<LocalDate>,
        excluded: Set<LocalDate>,
    ): List<Entry> {
        val today = now.toLocalDate()
        // Covering the day before and the day after lets late-evening queries reach the next
        // morning's trains and lets the window show trains from before midnight.
        return (-1L..1L).flatMap { offset ->
            val date = today.plusDays(offset)
            val tt = timetableFor(station, date, extra, excluded)
                ?: return@flatMap emptyList()
            tt.departures.map { d ->
                Entry(date.atStartOfDay().plusHours(d.hour.toLong()).plusMinutes(d.minute.toLong()), d, tt.name)
            }
        }.sortedBy { it.at }
    }

    /**
     * 現在時刻の前後のスライス（前 [before] 本＋次 [after] 本）。
     * 範囲は全エントリ配列内にクランプされる。
     * 現在時刻以降の列車が無ければ、現在位置は全エントリの末尾の次になる。
     */
    fun window(
        station: Station,
        now: LocalDateTime,
        extra: Set<LocalDate>,
        excluded: Set<LocalDate>,
        before: Int = 10,
        after: Int = 10,
    ): Window {
        val all = entries(station, now, extra, excluded)
        if (all.isEmpty()) return Window(emptyList(), 0)
        // A train due exactly at now counts as upcoming.
        val upcoming = all.indexOfFirst { !it.at.isBefore(now) }
        val nowIndex = if (upcoming >= 0) upcoming else all.size
        val from = (nowIndex - before).coerceAtLeast(0)
        val to = (nowIndex + after).coerceAtMost(all.size)
        // With 30 entries, nowIndex 5 and the defaults, from is 0, to is 15 and the index is 5.
        // With nothing upcoming, nowIndex is 30, giving from 20, to 30 and index 10, one past the
        // slice.
        return Window(all.subList(from, to), nowIndex - from)
    }

    /** 現在時刻からの相対ラベル: 0分→まもなく / 正→あと●分 / 負→●分前。 */
    fun relativeLabel(now: LocalDateTime, at: LocalDateTime): String {
        // toMinutes truncates, so a train 59 seconds away gives 0 and reads as まもなく.
        val m = Duration.between(now, at).toMinutes()
        return when {
            m == 0L -> "まもなく"
            m > 0 -> "あと${spanLabel(m)}"
            else -> "${spanLabel(-m)}前"
        }
    }

    /**
     * 135 minutes gives 2時間15分, and 60 gives 1時間0分.
     */
    private fun spanLabel(m: Long): String =
        if (m < 60) "${m}分" else "${m / 60}時間${m % 60}分"

    /** 現在時刻以降・同時刻を含み [count] 件以内を返す。該当なしは空。 */
    fun nextDepartures(
        station: Station,
        now: LocalDateTime,
        extra: Set<LocalDate>,
        excluded: Set<LocalDate>,
        count: Int = 3,
    ): List<Entry> =
        entries(station, now, extra, excluded)
            .filter { !it.at.isBefore(now) }
            .take(count)
}
