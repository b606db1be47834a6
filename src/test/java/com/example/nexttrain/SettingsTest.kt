/*
 * Tests the settings screen, opened through Home's 設定 action after writing AppData with Repo.
 * Changing the location interval reschedules the unique periodic work, and switching location off
 * cancels it. Holiday overrides for a date change which timetable Home and the widget show. A date
 * that cannot be parsed gets an error message and nothing is saved.
 */
package com.example.nexttrain

import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen, opened from Home's settings action. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : ScreenTest() {
    private fun openSettings(data: AppData) {
        Repo.write(appContext, data)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("設定").performClick()
    }

    /**
     * Lists every WorkInfo of the unique location work, including finished and cancelled ones.
     */
    private fun work() = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork("location-auto-switch").get()

    @Test
    fun intervalIsSavedAndSwitchingOffCancelsWork() {
        openSettings(AppData(locationEnabled = true))
        compose.onNodeWithText("50m").performClick()
        assertEquals(50, Repo.state.value?.locationIntervalMinutes)
        // Exactly one entry must still be live, and its repeat interval must equal the chosen 50
        // minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(50), work().single { !it.state.isFinished }.periodicityInfo?.repeatIntervalMillis)

        // The test takes the first toggleable node on the screen to be the location switch.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        assertFalse(Repo.state.value!!.locationEnabled)
        assertTrue(work().all { it.state.isFinished })
    }

    @Test
    fun holidayOverridesChooseTheTimetable() {
        // 通常 covers every day type but HOLIDAY and 祝日表 only HOLIDAY, so the day-type label shows
        // which table was picked for today.
        val normal = Timetable("n", "通常", DayType.entries.toSet() - DayType.HOLIDAY, listOf(Departure(8, 0)))
        val holiday = Timetable("h", "祝日表", setOf(DayType.HOLIDAY), listOf(Departure(9, 0)))
        val today = LocalDate.now().toString()
        val widgets = shadowOf(AppWidgetManager.getInstance(appContext))
        val widget = widgets.createWidget(NextTrainWidget::class.java, R.layout.widget_next_train)
        fun widgetDayType() = widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_daytype)!!.text.toString()

        openSettings(AppData(stations = listOf(Station("s", "駅", timetables = listOf(normal, holiday)))))
        // Marking today a holiday must select 祝日表, then marking it a weekday must bring back 通常.
        // Each round returns to Home to check both the screen and the widget, then reopens
        // settings.
        for ((button, expected) in listOf("休日にする" to "祝日表", "平日にする" to "通常")) {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(button))
            compose.onNodeWithText("日付 (yyyy-MM-dd)").performTextInput(today)
            compose.onNodeWithText(button).performClick()
            compose.onNodeWithContentDescription("戻る").performClick()
            compose.onNodeWithText(expected).assertExists()
            assertEquals(expected, widgetDayType())
            compose.onNodeWithContentDescription("設定").performClick()
        }
        // Both overrides stay stored for today. As RulesTest shows, the excluded set wins over the
        // extra one, which is why 通常 is chosen at the end.
        assertEquals(setOf(today), Repo.state.value?.extraHolidays)
        assertEquals(setOf(today), Repo.state.value?.excludedHolidays)
    }

    @Test
    fun badDateIsNotSaved() {
        openSettings(AppData())
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("休日にする"))
        // The text has the right shape, but February 30 is not a real date, so parsing must still
        // fail.
        compose.onNodeWithText("日付 (yyyy-MM-dd)").performTextInput("2024-02-30")
        compose.onNodeWithText("休日にする").performClick()
        compose.onNodeWithText("日付の形式が正しくありません").assertExists()
        assertTrue(Repo.state.value!!.extraHolidays.isEmpty())
    }
}
