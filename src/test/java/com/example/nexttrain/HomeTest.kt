/*
 * Drives MainActivity under Robolectric to check what Home shows. Data saved on disk is loaded at
 * start. The next departure and its neighbours appear with relative labels. Tapping a station pins
 * it until 自動 is chosen. Stations come from stationAround, so their departures sit a few minutes
 * from the real current time.
 */
package com.example.nexttrain

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, home and pin, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : ScreenTest() {
    @Test
    fun startLoadsSavedData() {
        val saved = AppData(stations = listOf(stationAround("a", "保存駅", 5, timetable = "保存表")))
        // Written straight to the file Repo reads, without going through Repo.write, so it is the
        // start path that has to load it.
        File(appContext.filesDir, "nexttrain.json").writeText(kotlinx.serialization.json.Json.encodeToString(AppData.serializer(), saved))
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("保存表").assertExists()
        assertEquals("保存駅", Repo.state.value?.activeStation()?.name)
        // Launching also enqueues the unique location work; at least one of its entries must still
        // be pending or running.
        val work = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork("location-auto-switch").get()
        assertTrue(work.any { !it.state.isFinished })
    }

    @Test
    fun homeShowsNextAndWindow() {
        // Departures 2 minutes ago, in 3 minutes and in 30, so the one in 3 is next and the past
        // one still falls inside the shown window.
        val st = stationAround("a", "東京", -2, 3, 30)
        Repo.write(appContext, AppData(stations = listOf(st)))
        ActivityScenario.launch(MainActivity::class.java)
        val (past, next, later) = st.timetables[0].departures.map { it.display() }
        compose.onNodeWithText("次 $next", substring = true).assertExists()
        for (t in listOf(past, next, later)) assertTrue(compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty())
        // 分前 can only come from the past departure's label, and あと from the upcoming ones.
        assertTrue(compose.onAllNodesWithText("分前", substring = true).fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("あと", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun pinAndBackToAutomatic() {
        val a = stationAround("a", "A駅", 5, timetable = "A表")
        val b = stationAround("b", "B駅", 5, timetable = "B表")
        // autoStationId makes A the active station before anything is pinned.
        Repo.write(appContext, AppData(stations = listOf(a, b), autoStationId = "a"))
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("A表").assertExists()
        compose.onNodeWithText("B駅").performClick()
        compose.onNodeWithText("B表").assertExists()
        // The clickable B駅 node is the station selector, and it must show as selected once pinned.
        compose.onNode(hasText("B駅") and hasClickAction()).assertIsSelected()
        assertEquals("b", Repo.state.value?.pinnedStationId)
        // Choosing 自動 clears the pin, so the auto-detected A becomes active again.
        compose.onNodeWithText("自動").performClick()
        compose.onNodeWithText("A表").assertExists()
        assertNull(Repo.state.value?.pinnedStationId)
    }
}
