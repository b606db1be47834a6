/*
 * Tests how LocationWorker picks the active station from the device location. Each case writes
 * AppData through Repo, places the device with grantLocation, runs the worker once and reads
 * Repo's state back. 東京 and 品川 each carry a timetable for every day type, so a chosen station
 * always has a table to show.
 */
package com.example.nexttrain

import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** LocationWorker, built as WorkManager builds it, on the device location. */
@RunWith(RobolectricTestRunner::class)
class AutoSwitchTest : ScreenTest() {
    private val tokyo = Station("a", "東京", 35.6812, 139.7671, timetables = listOf(Timetable("ta", "東京表", DayType.entries.toSet())))
    private val shinagawa = Station("b", "品川", 35.6285, 139.7388, timetables = listOf(Timetable("tb", "品川表", DayType.entries.toSet())))
    private val two = AppData(stations = listOf(tokyo, shinagawa))

    /**
     * Calls doWork directly instead of enqueuing, so its result is already in Repo's state when
     * this returns.
     */
    private fun work(data: AppData, at: Pair<Double, Double>?): AppData {
        Repo.write(appContext, data)
        grantLocation(at)
        runBlocking { TestListenableWorkerBuilder<LocationWorker>(appContext).build().doWork() }
        return Repo.state.value!!
    }

    @Test
    fun nearestStationWithinItsRadiusBecomesActive() {
        val widgets = shadowOf(AppWidgetManager.getInstance(appContext))
        val widget = widgets.createWidget(NextTrainWidget::class.java, R.layout.widget_next_train)
        // About 350 m north of 品川.
        val after = work(two, 35.6317 to 139.7388)
        assertEquals("b", after.autoStationId)
        // 0.0032° of latitude is about 356 m, so the regex accepts any distance from 340 to 359 m.
        assertTrue(after.lastLocationNote, after.lastLocationNote.matches(Regex("品川 まで 3[45]\\dm")))
        assertTrue(after.lastLocationAt > 0)
        // The run also refreshes the home-screen widget, whose station label must now read 品川.
        assertEquals("品川", widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_station)!!.text.toString())
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("品川表").assertExists()
    }

    @Test
    fun outsideEveryRadiusOnlyNotes() {
        // This point is about 5 km from 東京 and about 11 km from 品川. The note names 東京, but no
        // station becomes active.
        val after = work(two, 35.7100 to 139.8107)
        assertNull(after.autoStationId)
        assertTrue(after.lastLocationNote, after.lastLocationNote.startsWith("東京 まで "))
        assertTrue(after.lastLocationAt > 0)
    }

    @Test
    fun noLocation() {
        // With no last known location, the worker writes this fixed note and leaves autoStationId
        // unset.
        val after = work(two, null)
        assertEquals("位置を取得できませんでした", after.lastLocationNote)
        assertNull(after.autoStationId)
    }

    @Test
    fun pinnedOrSwitchedOffLeavesAll() {
        // A pinned station or a switched-off location setting must leave the whole AppData equal,
        // including the note and its timestamp.
        for (data in listOf(two.copy(pinnedStationId = "a"), two.copy(locationEnabled = false))) {
            assertEquals(data, work(data, 35.6317 to 139.7388))
        }
    }
}
