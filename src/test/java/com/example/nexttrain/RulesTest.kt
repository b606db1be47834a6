package com.example.nexttrain

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: holidays, timetable choice, the window and the active station. */
class RulesTest {
    private val none = emptySet<LocalDate>()
    private fun d(s: String) = LocalDate.parse(s)
    private fun holiday(s: String) = Holidays.isHoliday(d(s), none, none)

    @Test
    fun holidays() {
        // 振替休日: Sunday 2024-02-11 moves to Monday; Sunday 2025-05-04 moves past 5/5 to 5/6.
        assertTrue(holiday("2024-02-12"))
        assertTrue(holiday("2025-05-06"))
        // 国民の休日 between 敬老の日 (9/21) and 秋分の日 (9/23) in 2026.
        assertTrue(holiday("2026-09-22"))
        // Equinoxes.
        assertEquals("春分の日", Holidays.nameOrNull(d("2024-03-20")))
        assertEquals("秋分の日", Holidays.nameOrNull(d("2024-09-22")))
        assertTrue(holiday("2024-09-23"))
        assertFalse(holiday("2024-03-21"))
        // Overrides: extra adds a day; excluded wins over both extra and a national holiday.
        assertTrue(Holidays.isHoliday(d("2024-03-21"), setOf(d("2024-03-21")), none))
        assertFalse(Holidays.isHoliday(d("2024-03-20"), setOf(d("2024-03-20")), setOf(d("2024-03-20"))))
        assertEquals(DayType.THU, Schedule.dayTypeOf(d("2024-03-21"), none, none))
        assertEquals(DayType.HOLIDAY, Schedule.dayTypeOf(d("2024-03-20"), none, none))
    }

    @Test
    fun timetableForFallsBack() {
        val weekdayEmpty = Timetable("a", "空", setOf(DayType.WED))
        val weekday = Timetable("b", "平日", setOf(DayType.WED, DayType.THU), listOf(Departure(7, 0)))
        val sunday = Timetable("c", "日曜", setOf(DayType.SUN), listOf(Departure(8, 0)))
        val st = Station("s", "駅", timetables = listOf(weekdayEmpty, weekday, sunday))
        // A table with departures wins over an earlier empty one.
        assertEquals("平日", Schedule.timetableFor(st, d("2024-03-21"), none, none)?.name)
        // A holiday with no HOLIDAY table takes the Sunday one.
        assertEquals("日曜", Schedule.timetableFor(st, d("2024-03-20"), none, none)?.name)
        // With only empty matches, the empty one is still chosen.
        assertEquals("空", Schedule.timetableFor(st.copy(timetables = listOf(weekdayEmpty)), d("2024-03-27"), none, none)?.name)
        assertNull(Schedule.timetableFor(st, d("2024-03-23"), none, none))
    }

    @Test
    fun entriesCrossMidnight() {
        val tt = Timetable("t", "毎日", DayType.entries.toSet(), listOf(Departure(23, 50), Departure(24, 15, "終電")))
        val st = Station("s", "駅", timetables = listOf(tt))
        val now = LocalDateTime.parse("2024-03-22T00:10")
        // The 24:15 train of the 21st leaves at 00:15 on the 22nd and is next.
        val next = Schedule.nextDepartures(st, now, none, none)
        assertEquals(LocalDateTime.parse("2024-03-22T00:15"), next[0].at)
        assertEquals("24:15", next[0].departure.display())
        assertEquals(LocalDateTime.parse("2024-03-22T23:50"), next[1].at)
    }

    @Test
    fun windowClampsAndPlacesNow() {
        val deps = (6..20).map { Departure(it, 0) }
        val st = Station("s", "駅", timetables = listOf(Timetable("t", "木", setOf(DayType.THU), deps)))
        val day = "2024-03-21T"
        val mid = Schedule.window(st, LocalDateTime.parse(day + "10:00"), none, none, before = 2, after = 3)
        assertEquals(listOf(8, 9, 10, 11, 12), mid.entries.map { it.departure.hour })
        assertEquals(2, mid.nowIndex)
        val early = Schedule.window(st, LocalDateTime.parse(day + "05:00"), none, none, before = 2, after = 3)
        assertEquals(listOf(6, 7, 8), early.entries.map { it.departure.hour })
        assertEquals(0, early.nowIndex)
        // After the last train, now sits past the end.
        val late = Schedule.window(st, LocalDateTime.parse(day + "21:00"), none, none, before = 2, after = 3)
        assertEquals(listOf(19, 20), late.entries.map { it.departure.hour })
        assertEquals(2, late.nowIndex)
        assertEquals(0, Schedule.window(st.copy(timetables = emptyList()), LocalDateTime.parse(day + "10:00"), none, none).entries.size)
    }

    @Test
    fun relativeLabels() {
        val now = LocalDateTime.parse("2024-03-21T10:00:30")
        assertEquals("まもなく", Schedule.relativeLabel(now, now.plusSeconds(40)))
        assertEquals("あと5分", Schedule.relativeLabel(now, now.plusMinutes(5)))
        assertEquals("あと1時間30分", Schedule.relativeLabel(now, now.plusMinutes(90)))
        assertEquals("2分前", Schedule.relativeLabel(now, now.minusMinutes(2)))
    }

    @Test
    fun activeStationOrder() {
        val a = Station("a", "A")
        val b = Station("b", "B")
        val c = Station("c", "C")
        val data = AppData(stations = listOf(a, b, c))
        assertEquals(a, data.activeStation())
        assertEquals(b, data.copy(autoStationId = "b").activeStation())
        assertEquals(c, data.copy(autoStationId = "b", pinnedStationId = "c").activeStation())
        // A pin to a removed station falls through to the auto-detected one.
        assertEquals(b, data.copy(autoStationId = "b", pinnedStationId = "gone").activeStation())
        assertNull(AppData().activeStation())
    }
}
