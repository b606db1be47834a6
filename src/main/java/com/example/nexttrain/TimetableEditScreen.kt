/*
 * Edits one timetable of a station (its name, day types and departures) and holds the helpers that
 * turn typed or pasted text into Departure values. Like the station editor it keeps no draft:
 * every change goes through the change lambda into mutateTimetable, and the timetable is read
 * again from Repo's state. A single departure is edited in DepartureDialog, which checks its time
 * with parseTime. Pasted rows come in through BulkDialog and parseBulk. In both cases the result
 * is merged into the list and the Timetable is passed through sorted() before it is saved.
 */
package com.example.nexttrain

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** "H:MM" with hour 0–29 (after midnight as 24 and up) and minute 0–59; null otherwise. */
internal fun parseTime(text: String, note: String): Departure? {
    // matchEntire on the trimmed text rejects anything extra: " 7:05 " passes, but "7:05am" and
    // "7:5" give null. The hour may have one or two digits.
    val m = Regex("""(\d{1,2}):(\d{2})""").matchEntire(text.trim()) ?: return null
    val (h, min) = m.destructured
    // Worked cases: "25:10" gives Departure(25, 10, note), a train after midnight counted on the
    // same service day; "30:00" and "7:60" give null.
    return if (h.toInt() in 0..29 && min.toInt() in 0..59) Departure(h.toInt(), min.toInt(), note) else null
}

/**
 * A printed timetable pasted as rows: each line is an hour followed by its minutes ("6 05 20 45",
 * "7: 00 15 30"). Lines without a valid hour, and minutes out of range, add nothing.
 */
internal fun parseBulk(text: String): List<Departure> = text.lines().flatMap { line ->
    val nums = Regex("""\d+""").findAll(line).map { it.value.toInt() }.toList()
    // The first number on a line is the hour. If it is missing or above 29, the whole line yields
    // nothing, so "30 05 10" adds no trains.
    val hour = nums.firstOrNull()?.takeIf { it in 0..29 } ?: return@flatMap emptyList()
    // Each remaining number outside 0..59 is dropped on its own, so "7: 00 75 30" adds 7:00 and
    // 7:30; repeated minutes are kept.
    nums.drop(1).filter { it in 0..59 }.map { Departure(hour, it) }
}

/** 時刻表の編集画面。[timetableId] が null なら新しい id の表を作り、最初の変更で保存する。 */
@Composable
internal fun TimetableEditScreen(stationId: String, timetableId: String?, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val data = Repo.state.collectAsState().value ?: AppData()
    // A null timetableId draws a new id once for this screen; the timetable is stored only when
    // the first change is made.
    val id = remember(timetableId) { timetableId ?: Repo.newId() }
    // When the station or the timetable is missing, an empty placeholder Timetable with this id
    // stands in.
    val tt = data.station(stationId)?.timetables?.firstOrNull { it.id == id } ?: Timetable(id, "")
    val showBulk = remember { mutableStateOf(false) }
    // Holds the list index being edited together with its departure, so that saving replaces the
    // entry at that index.
    val editing = remember { mutableStateOf<Pair<Int, Departure>?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Every edit goes through here with the station and timetable ids fixed.
    val change = { block: (Timetable) -> Timetable -> mutateTimetable(ctx, stationId, id, block) }
    ListScreen(tt.name.ifBlank { "新しい時刻表" }, { BackButton(onBack) }, {
        IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, contentDescription = "時刻表を削除") }
    }) {
        item {
            OutlinedTextField(
                value = tt.name, onValueChange = { v -> change { it.copy(name = v) } },
                label = { Text("時刻表の名前") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DayType.entries.forEach { t ->
                    FilterChip(
                        selected = t in tt.dayTypes,
                        onClick = { change { it.copy(dayTypes = if (t in it.dayTypes) it.dayTypes - t else it.dayTypes + t) } },
                        label = { Text(t.label) },
                    )
                }
            }
        }
        item { TimetableEditBody(tt, ctx, stationId, id, showBulk) }
        // Rows are tracked by position only; the index captured here is the one the edit and
        // remove handlers act on.
        itemsIndexed(tt.departures) { i, d ->
            Row(Modifier.fillMaxWidth().clickable(onClick = EditDepartureClick(i, d, editing)), verticalAlignment = Alignment.CenterVertically) {
                Text(d.display(), Modifier.width(64.dp))
                Text(d.note, Modifier.weight(1f))
                IconButton(onClick = RemoveDepartureClick(i, ctx, stationId, id)) {
                    Icon(Icons.Filled.Close, contentDescription = "${d.display()} を削除")
                }
            }
        }
    }
    editing.value?.let { (index, dep) -> DepartureDialog(dep, { editing.value = null }) { new ->
        change { it.copy(departures = it.departures.toMutableList().apply { set(index, new) }).sorted() }
    } }
    // Parsed departures are appended to the existing ones, not put in their place, and sorted() is
    // then applied; an empty parse adds nothing.
    if (showBulk.value) BulkDialog({ showBulk.value = false }) { added -> change { it.copy(departures = it.departures + added).sorted() } }
    if (confirmDelete) {
        DeleteConfirmDialog("「${tt.name}」を削除しますか？", { confirmDelete = false }) {
            // Removal goes through the station, dropping the timetable from its list by id.
            mutateStation(ctx, stationId) { st -> st.copy(timetables = st.timetables.filterNot { it.id == id }) }
            onBack()
        }
    }
}

/** 1 本の発車時刻と注記の編集。読めない時刻ではダイアログを閉じずに知らせる。 */
@Composable
private fun DepartureDialog(dep: Departure, onDismiss: () -> Unit, onSave: (Departure) -> Unit) {
    // Keyed on dep, so opening the dialog for another departure resets the fields to that
    // departure's time and note.
    var time by remember(dep) { mutableStateOf(dep.display()) }
    var note by remember(dep) { mutableStateOf(dep.note) }
    // bad is not keyed on dep; it clears as soon as the time field is edited.
    var bad by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("発車時刻") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(time, { time = it; bad = false }, label = { Text("時刻 (H:MM)") }, isError = bad,
                    supportingText = if (bad) ({ Text("0:00〜29:59 で入力してください") }) else null, singleLine = true)
                OutlinedTextField(note, { note = it }, label = { Text("注記") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { parseTime(time, note)?.let { onSave(it); onDismiss() } ?: run { bad = true } }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
    )
}

/** 印刷された時刻表を行ごとに貼り付けて一括追加する。 */
@Composable
private fun BulkDialog(onDismiss: () -> Unit, onAdd: (List<Departure>) -> Unit) {
    // The text starts empty each time the dialog opens, because the dialog leaves composition when
    // showBulk is cleared. 追加 with nothing parsable still calls onAdd with an empty list.
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("一括追加") },
        text = {
            OutlinedTextField(text, { text = it }, label = { Text("例: 6 05 20 45（1 行に 時 と 分）") }, minLines = 5)
        },
        confirmButton = { TextButton(onClick = { onAdd(parseBulk(text)); onDismiss() }) { Text("追加") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
    )
}
