/*
 * Builds the settings list from the stored AppData: a card of stations that open the editor, the
 * settings card that receives two permission launchers, and a holiday override card. The override
 * card parses a typed date, stores it in extraHolidays or excludedHolidays and lists each set with
 * a remove button. Every change goes through Repo.update, and the screen redraws from Repo.state.
 */
package com.example.nexttrain

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import java.time.LocalDate

/** 設定画面: 駅の一覧、位置連動、休日の上書き。 */
@Composable
internal fun SettingsScreen(onBack: () -> Unit, onOpen: (Screen) -> Unit) {
    val ctx = LocalContext.current
    // A null state is shown as an empty AppData until data is loaded.
    val data = Repo.state.collectAsState().value ?: AppData()
    // The switch's Repo.update has already rescheduled the work, and the worker checks the
    // permission on each run, so the answers need no handling here.
    val fgLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // bgLauncher asks for one permission, fgLauncher for several at once.
    val bgLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    ListScreen("設定", { BackButton(onBack) }) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("駅", style = MaterialTheme.typography.titleMedium)
                    // Each station row opens its editor; a blank name shows as a placeholder so
                    // the row can still be tapped.
                    data.stations.forEach { s ->
                        Text(
                            s.name.ifBlank { "(名前なし)" },
                            Modifier.fillMaxWidth().clickable { onOpen(Screen.StationEdit(s.id)) }.padding(vertical = 8.dp),
                        )
                    }
                    // StationEdit(null) opens the editor for a station that does not exist yet.
                    Button(onClick = { onOpen(Screen.StationEdit(null)) }) { Text("駅を追加") }
                }
            }
        }
        item { Card(Modifier.fillMaxWidth()) { SettingsCardContent(data, ctx, fgLauncher, bgLauncher) } }
        item { Card(Modifier.fillMaxWidth()) { HolidayOverrides(data, ctx) } }
    }
}

/** 祝日の追加（extraHolidays）と、祝日を平日に戻す指定（excludedHolidays）。 */
@Composable
private fun ColumnScope.HolidayOverrides(data: AppData, ctx: Context) {
    // text and bad survive recomposition but are reset once the screen leaves the composition.
    var text by remember { mutableStateOf("") }
    var bad by remember { mutableStateOf(false) }
    // Saves the field's date into one of the two sets; a date that does not parse is not saved.
    fun add(holiday: Boolean) {
        // The trimmed text must be an ISO yyyy-MM-dd date, and toString writes it back in that
        // form, so stored strings stay uniform. A one-digit month fails to parse and sets bad.
        val date = runCatching { LocalDate.parse(text.trim()) }.getOrNull()?.toString()
        if (date == null) {
            bad = true
            return
        }
        Repo.update(ctx) {
            // Both fields are sets, so adding a date already present changes nothing.
            if (holiday) it.copy(extraHolidays = it.extraHolidays + date) else it.copy(excludedHolidays = it.excludedHolidays + date)
        }
        // Cleared only after a save; a bad date stays in the field for editing.
        text = ""
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("休日の指定", style = MaterialTheme.typography.titleMedium)
        // Any edit clears the error, and the message shows only while bad is set.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; bad = false },
            label = { Text("日付 (yyyy-MM-dd)") },
            isError = bad,
            supportingText = if (bad) ({ Text("日付の形式が正しくありません") }) else null,
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { add(true) }) { Text("休日にする") }
            OutlinedButton(onClick = { add(false) }) { Text("平日にする") }
        }
        // Removing subtracts the exact stored string from its set.
        OverrideList("休日", data.extraHolidays) { d -> Repo.update(ctx) { it.copy(extraHolidays = it.extraHolidays - d) } }
        OverrideList("平日", data.excludedHolidays) { d -> Repo.update(ctx) { it.copy(excludedHolidays = it.excludedHolidays - d) } }
    }
}

@Composable
private fun OverrideList(kind: String, dates: Set<String>, onRemove: (String) -> Unit) {
    // An empty set renders nothing, not even its heading.
    if (dates.isEmpty()) return
    Text(kind, style = MaterialTheme.typography.titleSmall)
    // The ISO strings written by add sort in date order.
    dates.sorted().forEach { d ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(d, Modifier.weight(1f))
            IconButton(onClick = { onRemove(d) }) { Icon(Icons.Filled.Close, contentDescription = "$d を削除") }
        }
    }
}
