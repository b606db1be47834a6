/*
 * Shows chips that pin one station or leave the choice automatic, then a card with the active
 * station's next trains. A coroutine moves a remembered clock on at each minute boundary. The
 * clock is passed down as state and read in the card and the window, so times and relative labels
 * refresh each minute. Chip taps write pinnedStationId through Repo.update, and the screen redraws
 * from the Repo.state it collects.
 */
package com.example.nexttrain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay

/** ホーム画面: 駅の選択チップと、有効な駅の次の列車。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeScreen(onOpen: (Screen) -> Unit) {
    val ctx = LocalContext.current
    // While Repo.state is null, an empty AppData is shown instead.
    val data = Repo.state.collectAsState().value ?: AppData()
    val now = remember { mutableStateOf(LocalDateTime.now()) }
    // Moves the clock on at the start of every minute.
    LaunchedEffect(Unit) {
        while (true) {
            val t = LocalDateTime.now()
            // Sleeps to one millisecond past the next minute: at 7:04:59.400 that is 600 + 1 = 601
            // ms, so the new clock already falls in the new minute.
            delay(ChronoUnit.MILLIS.between(t, t.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)) + 1)
            now.value = LocalDateTime.now()
        }
    }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.app_name)) },
            actions = {
                IconButton(onClick = { onOpen(Screen.Settings) }) {
                    Icon(Icons.Filled.Settings, contentDescription = "設定")
                }
            },
        )
    }) { padding ->
        val station = data.activeStation()
        // With no active station, only a prompt to add one is shown; StationEdit(null) opens the
        // editor for a new station.
        if (station == null) {
            Column(
                Modifier.padding(padding).fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("駅が未登録")
                Button(onClick = { onOpen(Screen.StationEdit(null)) }) { Text("駅を追加") }
            }
            return@Scaffold
        }
        // The two holiday override sets go to every schedule call below, so the card and the
        // window agree on the day type.
        val (extra, excluded) = data.holidayOverrides()
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                    item {
                        // The automatic chip is selected exactly when nothing is pinned; tapping
                        // it clears the pin.
                        FilterChip(
                            selected = data.pinnedStationId == null,
                            onClick = { Repo.update(ctx) { it.copy(pinnedStationId = null) } },
                            label = { Text("自動") },
                        )
                    }
                    // Keyed by station id, so chips keep their identity when stations are added or
                    // reordered.
                    items(data.stations, key = { it.id }) { s ->
                        FilterChip(
                            selected = data.pinnedStationId == s.id,
                            onClick = { Repo.update(ctx) { it.copy(pinnedStationId = s.id) } },
                            label = { Text(s.name) },
                        )
                    }
                }
            }
            item {
                // Reading now.value here recomputes the next departures each minute.
                val next = Schedule.nextDepartures(station, now.value, extra, excluded)
                HomeScreenItemContent(station, extra, excluded, next, now)
            }
        }
    }
}
