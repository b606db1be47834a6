/*
 * Draws one Schedule.Window as a column with one row per entry, in list order. Each row shows the
 * entry's departure text, its note on a single line, and a label giving that entry's time relative
 * to the current time. Rows whose index is below window.nowIndex are drawn dimmed as past, and the
 * row at nowIndex is highlighted in bold primary colour as the next departure. The current time
 * comes from the shared MutableState and is read inside the rows, so a new value recomposes the
 * relative labels.
 */
package com.example.nexttrain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime

@Composable
internal fun ColumnScope.HomeScreenWindowContent(
    window: Schedule.Window,
    now: MutableState<LocalDateTime>,
) {
    Column (
        modifier = Modifier.padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        window.entries.forEachIndexed { i, e ->
            val past = i < window.nowIndex
            val isNext = i == window.nowIndex
            // A divider is drawn only above a next entry that has rows before it, because at index
            // 0 there is nothing above it to separate.
            if (isNext && i > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = MaterialTheme.colorScheme.primary
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 64dp width keeps the departure times aligned in one column across
                // rows.
                Text(
                    text = e.departure.display(),
                    modifier = Modifier.width(64.dp),
                    color = when {
                        past -> MaterialTheme.colorScheme.outline
                        isNext -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.onSurface
                    },
                    fontWeight = if (isNext) FontWeight.Bold else FontWeight.Normal,
                )
                // weight(1f) makes the note fill the space left between the time and the label,
                // and it is cut off with an ellipsis to keep every row one line tall.
                Text(
                    text = e.departure.note,
                    modifier = Modifier.weight(1f),
                    color = if (past) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The delegated read registers a dependency on now, so a change to the current
                // time redraws these labels.
                val time by now
                Text(
                    text = Schedule.relativeLabel(time, e.at),
                    color = when {
                        past -> MaterialTheme.colorScheme.outline
                        isNext -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

}
