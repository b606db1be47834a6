/*
 * Eight day kinds; label is what the home card shows when a day lacks a timetable.
 */
package com.example.nexttrain

import kotlinx.serialization.Serializable

/** 時刻表が対象とする曜日の種別。祝日は [HOLIDAY]。 */
@Serializable
enum class DayType(val label: String) {
    MON("月曜"),
    TUE("火曜"),
    WED("水曜"),
    THU("木曜"),
    FRI("金曜"),
    SAT("土曜"),
    SUN("日曜"),
    HOLIDAY("祝日"),
}
