/*
 * Draws the back arrow of the station edit top bar, and a tap passes every argument unchanged to
 * StationEditScreenLeave.
 */
package com.example.nexttrain

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Navigation icon of the station edit top bar; leaves the edit screen. */
@Composable
internal fun StationEditBackButton(
    data: AppData,
    id: String,
    existing: Station,
    ctx: Context,
    onBack: () -> Unit,
) {
    // The button never calls onBack itself; it hands it to StationEditScreenLeave along with the
    // station data.
    IconButton(onClick = {
        StationEditScreenLeave(data = data, id = id, existing = existing, ctx = ctx, onBack = onBack)
    }) {
        // With a null contentDescription, screen readers announce no label for this icon.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
