package com.example.nexttrain

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Delete button (opens confirm dialog). */
@Composable
internal fun RowScope.StationEditDeleteButton(
    confirmDelete: MutableState<Boolean>,
) {
    // Only sets the confirm flag. Nothing is deleted on this tap; deletion is left to whoever
    // reads confirmDelete.
    IconButton(onClick = {
        confirmDelete.value = true
    }) {
        Icon(Icons.Filled.Delete, contentDescription = null)
    }
}
