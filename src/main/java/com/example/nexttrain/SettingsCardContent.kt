/*
 * Draws the location-linked timetable switching section of the settings tab: a master toggle,
 * interval chips, an active-fix toggle, a background-permission prompt and the last decision note.
 * Each control saves through Repo.update with a copy of the current data and does not change local
 * state, so what it shows comes from the AppData passed in on the next recomposition. Runtime
 * permissions are requested only from here, through the two launchers the caller supplies.
 */
package com.example.nexttrain

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/* ───────── 設定タブ：位置連動 ───────── */

@Composable
internal fun ColumnScope.SettingsCardContent(
    data: AppData, ctx: Context,
    fgLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bgLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("場所で時刻表を切り替える", Modifier.weight(1f))
            // The foreground permission request fires only when the switch turns on; turning it
            // off just saves false and revokes nothing.
            Switch(checked = data.locationEnabled, onCheckedChange = { v ->
                Repo.update(ctx) { it.copy(locationEnabled = v) }
                if (v) fgLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            })
        }
        Text("取得する間隔", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip counts as selected only when the stored value equals it exactly, so a stored
            // value outside this list, such as 60, highlights no chip.
            listOf(25, 50, 75, 100, 150, 200, 250, 300).forEach { m ->
                FilterChip(selected = data.locationIntervalMinutes == m,
                    onClick = { Repo.update(ctx) { it.copy(locationIntervalMinutes = m) } },
                    label = { Text("${m}m") }
                )
            }
        }
        Text("端末が持っている直近の位置だけを見ます。無ければすぐあきらめるので、ほとんど電池を使いません。",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("位置が無いときは測位する（電池を使います）", Modifier.weight(1f))
            // This toggle only saves the flag and requests no permission itself.
            Switch(checked = data.activeFixEnabled, onCheckedChange = { v ->
                Repo.update(ctx) { it.copy(activeFixEnabled = v) }
            })
        }
        // From API 29 (Q), background location is a separate permission, so the button appears
        // there only until it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasBackgroundLocationPermission(ctx)) {
            OutlinedButton(onClick = { bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION) }) {
                Text("バックグラウンドでの位置を許可する")
            }
            Text("アプリを開いていない間も切り替えるには「常に許可」が必要です。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // A lastLocationAt of zero or less is treated as "no decision yet", so the note stays
        // hidden.
        if (data.lastLocationAt > 0) {
            Text("最後の判定: ${data.lastLocationNote}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
