/*
 * Keeps the current Screen in one remembered state and shows the matching composable. Every screen
 * gets callbacks that either set a new screen or step back to the parent given by parent().
 */
package com.example.nexttrain

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** The screen that system back returns to; null on Home. */
internal fun Screen.parent(): Screen? = when (this) {
    Screen.Home -> null
    Screen.Settings -> Screen.Home
    is Screen.StationEdit -> Screen.Settings
    is Screen.MapPick -> Screen.StationEdit(stationId)
    is Screen.TimetableEdit -> Screen.StationEdit(stationId)
}

/** アプリ全体の画面。[Screen] を切り替え、戻る操作で親画面へ戻る。 */
@Composable
fun AppScreen() {
    MaterialTheme {
        var screen by remember { mutableStateOf<Screen>(Screen.Home) }
        val parent = screen.parent()
        // parent is null only on Home, where the fallback keeps Home.
        val back = { screen = parent ?: Screen.Home }
        val open: (Screen) -> Unit = { screen = it }
        // Disabled on Home, so system back there is left to the activity.
        BackHandler(enabled = parent != null, onBack = back)
        when (val s = screen) {
            Screen.Home -> HomeScreen(open)
            Screen.Settings -> SettingsScreen(back, open)
            is Screen.StationEdit -> StationEditScreen(s.stationId, back, open)
            is Screen.MapPick -> MapPickScreen(s.stationId, back)
            is Screen.TimetableEdit -> TimetableEditScreen(s.stationId, s.timetableId, back)
        }
    }
}
