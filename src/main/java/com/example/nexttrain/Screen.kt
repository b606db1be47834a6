package com.example.nexttrain

/**
 * 画面種別。
 */
sealed interface Screen {
    /** ホーム画面。 */
    data object Home : Screen

    /** 設定画面。 */
    data object Settings : Screen

    /** 駅の編集画面。[stationId] は null になり得る。 */
    data class StationEdit(val stationId: String?) : Screen

    /** 駅 [stationId] の地図ピック画面。 */
    data class MapPick(val stationId: String) : Screen

    /** 駅 [stationId] の時刻表編集画面。[timetableId] は null になり得る。 */
    data class TimetableEdit(val stationId: String, val timetableId: String?) : Screen
}
