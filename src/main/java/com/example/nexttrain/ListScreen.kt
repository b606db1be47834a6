/*
 * Gives the settings and editing screens one layout: a top bar with a title, a navigation slot and
 * optional actions, above a padded lazy list that the caller fills through content. BackButton is
 * the usual navigation slot.
 */
package com.example.nexttrain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 戻る矢印。 */
@Composable
internal fun BackButton(onBack: () -> Unit) {
    // The auto-mirrored arrow flips in right-to-left layouts.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る") }
}

/** 上部バーと縦に流れる一覧の画面（設定・駅・時刻表の編集）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ListScreen(
    title: String,
    navigationIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    // The scaffold's padding keeps the list below the bar, while contentPadding insets the items
    // inside the scrolling area, 12 dp apart.
    Scaffold(topBar = { TopAppBar(title = { Text(title) }, navigationIcon = navigationIcon, actions = actions) }) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
