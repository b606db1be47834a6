/*
 * Composable list item with timetable actions above a departure count and a note. The bulk-add
 * button only sets showBulk, and clear-all writes an empty departure list through mutateTimetable.
 */
package com.example.nexttrain

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.TimetableEditBody(
    timetable: Timetable,
    context: Context,
    stationId: String,
    id: String,
    showBulk: MutableState<Boolean>
) {
    // 一括追加・全削除ボタンの行と、その下に本数と注意書き
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The lambda is remembered without keys, so it keeps the showBulk captured at first
            // composition.
            OutlinedButton(onClick = remember { { showBulk.value = true } }) { Text("列車を一括追加（時刻表から転記）") }
            // 全削除ボタン
            if (timetable.departures.isNotEmpty()) {
                // Keyed on these three values so the remembered lambda always targets the current
                // timetable.
                OutlinedButton(onClick = remember(context, stationId, id) {
                    {
                        mutateTimetable(context, stationId, id) { it.copy(departures = emptyList()) }
                    }
                }) { Text("全削除") }
            }
        }
        // The count comes from the timetable passed in; for example, 12 departures shows "12 本".
        Text(
            text = "${timetable.departures.size} 本 · 深夜便は 24:15 のように 24 時以降で入力できます",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
