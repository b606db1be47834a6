/*
 * Renders the editor for one station and its timetable list. It reads the current AppData from
 * Repo's state flow and writes each edit straight back through mutateStation or Repo.update, so
 * the screen holds no draft of its own. The station is looked up by id on every recomposition; an
 * empty Station stands in until the first edit stores it. Leaving by system back runs
 * StationEditScreenLeave, and leaving from the top bar runs StationEditBackButton. Deleting asks
 * first through DeleteConfirmDialog, which the timetable editor also uses.
 */
package com.example.nexttrain

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/** 駅の編集画面。[stationId] が null なら新しい id の駅を作り、最初の変更で保存する。 */
@Composable
internal fun StationEditScreen(stationId: String?, onBack: () -> Unit, onOpen: (Screen) -> Unit) {
    val ctx = LocalContext.current
    // A null state, before Repo has loaded, is shown as empty AppData instead of holding back the
    // screen.
    val data = Repo.state.collectAsState().value ?: AppData()
    // Keyed on stationId, so a new id is drawn once for this screen and kept across
    // recompositions; without remember, each keystroke on a new station would save under a fresh
    // id.
    val id = remember(stationId) { stationId ?: Repo.newId() }
    // Until the first edit writes it, the station is absent from data and this blank-named
    // placeholder with the same id is shown.
    val station = data.station(id) ?: Station(id, "")
    val confirmDelete = remember { mutableStateOf(false) }
    val snack = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The location fetch starts if at least one of the requested permissions is granted; denying
    // them all does nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) scope.launch { StationEditLocationFetch(ctx, snack, id) }
    }
    // System back goes through StationEditScreenLeave, which removes the station when its name is
    // blank and it has already been saved.
    BackHandler { StationEditScreenLeave(data, id, station, ctx, onBack) }
    ListScreen(
        station.name.ifBlank { "新しい駅" },
        { StationEditBackButton(data, id, station, ctx, onBack) },
        { StationEditDeleteButton(confirmDelete) },
    ) {
        item {
            OutlinedTextField(
                value = station.name,
                onValueChange = { v -> mutateStation(ctx, id) { it.copy(name = v) } },
                label = { Text("駅名") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                // Content is called with the StationEditColumnContent value as its receiver; the
                // map callback opens Screen.MapPick with whatever value it is given.
                with(StationEditColumnContent(station, ctx, id, launcher, scope, { onOpen(Screen.MapPick(it)) }, snack)) {
                    Content()
                }
            }
        }
        item { Text("時刻表", style = MaterialTheme.typography.titleMedium) }
        items(station.timetables, key = { it.id }) { tt ->
            ListItem(
                headlineContent = { Text(tt.name.ifBlank { "(名前なし)" }) },
                supportingContent = { Text(DayType.entries.filter { it in tt.dayTypes }.joinToString(" ") { it.label }) },
                modifier = Modifier.clickable { onOpen(Screen.TimetableEdit(id, tt.id)) },
            )
        }
        // A null timetable id makes TimetableEditScreen create a timetable with a new id.
        item { Button(onClick = { onOpen(Screen.TimetableEdit(id, null)) }) { Text("時刻表を追加") } }
    }
    if (confirmDelete.value) {
        DeleteConfirmDialog("「${station.name}」を削除しますか？", { confirmDelete.value = false }) {
            // Filtering by id drops the station together with its timetables in one update; onBack
            // follows, since data.station(id) is now null and the screen would otherwise show the
            // placeholder.
            Repo.update(ctx) { d -> d.copy(stations = d.stations.filterNot { it.id == id }) }
            onBack()
        }
    }
}

/** 削除の確認。「削除」で [onDelete]、「キャンセル」で閉じる。 */
@Composable
internal fun DeleteConfirmDialog(title: String, onDismiss: () -> Unit, onDelete: () -> Unit) {
    // Confirm dismisses before calling onDelete, so the dialog's flag is cleared even when
    // onDelete navigates away; tapping outside or キャンセル only dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = { TextButton(onClick = { onDismiss(); onDelete() }) { Text("削除") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
    )
}
