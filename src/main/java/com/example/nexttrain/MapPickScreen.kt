/*
 * Lets the user pick a station's position by panning an osmdroid map under a fixed pin. The
 * MapView is created once, centred on the station's saved point, and detached when the screen
 * leaves. The save button writes the map centre to the station through mutateStation and steps
 * back.
 */
package com.example.nexttrain

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/** 地図で駅の位置を選ぶ画面。地図の中心を「この位置にする」で保存する。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MapPickScreen(stationId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps one MapView across recompositions; the station is read once from
    // Repo.state.value, so later changes do not move the map.
    val map = remember {
        val station = Repo.state.value?.station(stationId)
        // osmdroid's configuration is loaded and given the package name as user agent before the
        // view is built.
        Configuration.getInstance().load(ctx, ctx.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = ctx.packageName
        MapView(ctx).apply {
            setMultiTouchControls(true)
            controller.setZoom(16.0)
            // Tokyo Station when the station has no point yet.
            controller.setCenter(GeoPoint(station?.lat ?: 35.681236, station?.lng ?: 139.767125))
        }
    }
    // onDetach releases the map when the screen leaves the composition.
    DisposableEffect(map) { onDispose { map.onDetach() } }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("地図で選ぶ") },
            navigationIcon = { BackButton(onBack) },
        )
    }) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // factory returns the remembered view rather than building a new one.
            AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())
            // The pin's tip marks the centre.
            Icon(
                Icons.Filled.Place, contentDescription = "中心",
                tint = MaterialTheme.colorScheme.error,
                modifier = Modifier.align(Alignment.Center).offset(y = (-12).dp),
            )
            // mutateStation appends a new station when stationId is not stored yet, so a first
            // pick also saves the station.
            Button(
                onClick = {
                    val c = map.mapCenter
                    mutateStation(ctx, stationId) { it.copy(lat = c.latitude, lng = c.longitude) }
                    onBack()
                },
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
            ) { Text("この位置にする") }
        }
    }
}
