/*
 * Works out the set of Japanese national holiday dates for a given year. fixedNames places the
 * named holidays, and compute turns them into a date set with substitute and in-between days
 * added. forYear caches that set under a lock, and isHoliday lets the caller's excluded set win
 * over its extra set, which wins over the computed set.
 */
package com.example.nexttrain

import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.math.floor

/**
 * Returns a set of LocalDate values for Japanese national holidays,
 * including 振替休日 and 国民の休日.
 */
object Holidays {

    /**
     * Keyed by year and only touched inside the synchronized forYear, so concurrent first lookups
     * do not both write.
     */
    private val cache = HashMap<Int, Set<LocalDate>>()

    fun isHoliday(date: LocalDate, extra: Set<LocalDate>, excluded: Set<LocalDate>): Boolean {
        // Checked before extra, so a date in both sets counts as not a holiday.
        if (excluded.contains(date)) return false
        if (extra.contains(date)) return true
        return forYear(date.year).contains(date)
    }

    /** 祝日の名称。固定祝日のみが対象で、それ以外なら null。 */
    fun nameOrNull(date: LocalDate): String? = fixedNames(date.year)[date]

    @Synchronized
    fun forYear(year: Int): Set<LocalDate> = cache.getOrPut(year) { compute(year) }

    private fun nthMonday(year: Int, month: Int, n: Int): LocalDate {
        var d = LocalDate.of(year, month, 1)
        while (d.dayOfWeek != DayOfWeek.MONDAY) d = d.plusDays(1)
        // For January 2024 the loop stops at Monday the 1st, and n = 2 adds one week, giving the
        // 8th.
        return d.plusWeeks((n - 1).toLong())
    }

    // 春分: floor(20.8431 + 0.242194 * (y - 1980) - floor((y - 1980)/4))
    private fun vernalEquinox(year: Int): Int =
        floor(20.8431 + 0.242194 * (year - 1980) - floor((year - 1980) / 4.0)).toInt()

    /**
     * For 2024: 23.2488 + 0.242194·44 − 11 = 22.905…, floor gives the 22nd; the vernal formula
     * gives 20.4996…, so March 20.
     */
    private fun autumnalEquinox(year: Int): Int =
        floor(23.2488 + 0.242194 * (year - 1980) - floor((year - 1980) / 4.0)).toInt()

    private fun fixedNames(year: Int): Map<LocalDate, String> {
        val m = linkedMapOf<LocalDate, String>()
        m[LocalDate.of(year, 1, 1)] = "元日"
        m[nthMonday(year, 1, 2)] = "成人の日"
        m[LocalDate.of(year, 2, 11)] = "建国記念の日"
        if (year >= 2020) m[LocalDate.of(year, 2, 23)] = "天皇誕生日"
        m[LocalDate.of(year, 3, vernalEquinox(year))] = "春分の日"
        m[LocalDate.of(year, 4, 29)] = "昭和の日"
        m[LocalDate.of(year, 5, 3)] = "憲法記念日"
        m[LocalDate.of(year, 5, 4)] = "みどりの日"
        m[LocalDate.of(year, 5, 5)] = "こどもの日"
        m[nthMonday(year, 7, 3)] = "海の日"
        m[LocalDate.of(year, 8, 11)] = "山の日"
        m[nthMonday(year, 9, 3)] = "敬老の日"
        m[LocalDate.of(year, 9, autumnalEquinox(year))] = "秋分の日"
        m[nthMonday(year, 10, 2)] = "スポーツの日"
        m[LocalDate.of(year, 11, 3)] = "文化の日"
        m[LocalDate.of(year, 11, 23)] = "勤労感謝の日"
        return m
    }

    private fun compute(year: Int): Set<LocalDate> {
        val out = LinkedHashSet<LocalDate>()
        for ((d, _) in fixedNames(year)) out.add(d)

        // 振替休日: 日曜の固定祝日 → 次の非祝日まで繰り下げ
        for (d in out.toList()) {
            if (d.dayOfWeek == DayOfWeek.SUNDAY) {
                var next = d.plusDays(1)
                while (out.contains(next)) next = next.plusDays(1)
                out.add(next)
            }
        }
        // 国民の休日: 祝日に挟まれた日曜以外の 1 日
        for (d in out.toList()) {
            val mid = d.plusDays(1)
            // Only a single gap day qualifies, and only when it is not a Sunday.
            if (!out.contains(mid) && out.contains(mid.plusDays(1)) && mid.dayOfWeek != DayOfWeek.SUNDAY) {
                out.add(mid)
            }
        }
        return out
    }
}
