/*
 * Loads stored state, restores location and alarm scheduling, then shows the Compose UI.
 */
package com.example.nexttrain

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** アプリの UI 起動面。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before the schedulers and UI read it.
        Repo.ensureLoaded(this)
        // 既存保存値から位置判別とアラーム予約を復元する。
        LocationScheduler.reschedule(this)
        AlarmScheduler.schedule(this)
        setContent { AppScreen() }
    }

    override fun onResume() {
        super.onResume()
        // 保存済みの状態を読み直す
        Repo.read(this)
    }
}
