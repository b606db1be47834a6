/*
 * Builds the Compose section for editing where a station counts as reached. It shows the saved
 * coordinates, fills them from the current location or a map, clears them, and sets the detection
 * radius. Every edit goes through mutateStation with the station id, so the station shown here
 * changes only when a new Station instance is passed in. Location is read only while permission is
 * held. Otherwise the click just launches the permission request. The shared snack state is passed
 * to the location fetch and shown at the bottom.
 */
package com.example.nexttrain

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StationEditColumnContent(
    private val station: Station,
    private val context: Context,
    private val id: String,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val onOpenMap: (id: String) -> Unit,
    private val snack: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("この駅と判定する場所", style = MaterialTheme.typography.titleSmall)

            // Coordinates show to five decimals, so a latitude of 35.681236 displays as 35.68124.
            // When lat is null, a fallback label shows instead.
            Text(
                if (station.lat != null) "%.5f, %.5f".format(station.lat, station.lng)
                else "未設定（自動切替の対象外）",
                style = MaterialTheme.typography.bodyMedium
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = {
                    // Ask for location permission first; only read the position once it is granted
                    if (!hasLocationPermission(context)) {
                        launcher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    } else {
                        // The fetch runs inside the supplied scope, so it is cancelled along with
                        // that scope.
                        scope.launch { StationEditLocationFetch(context, snack, id) }
                    }
                }) { Text("現在地を使う") }

                OutlinedButton(onClick = { onOpenMap(id) }) { Text("地図で選ぶ") }

                // Clear appears only once a latitude exists, and it resets lat and lng together.
                if (station.lat != null) {
                    TextButton(onClick = {
                        mutateStation(context, id) { it.copy(lat = null, lng = null) }
                    }) { Text("クリア") }
                }
            }

            Text("判定する半径: ${station.radiusM} m", style = MaterialTheme.typography.bodySmall)
            // A range of 100 to 3000 with 28 steps gives 30 stops 100 m apart (2900 / 29), so each
            // change writes values such as 100, 200 and so on up to 3000.
            Slider(
                value = station.radiusM.toFloat(),
                onValueChange = { v ->
                    mutateStation(context, id) { it.copy(radiusM = v.toInt()) }
                },
                valueRange = 100f..3000f,
                steps = 28
            )

            // The message is drawn only while snack holds a non-null value.
            snack.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
        }
    }
}
