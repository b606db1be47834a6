/*
 * Robolectric Compose tests of the timetable editor that seed one station with either no timetable
 * or one Monday timetable. They navigate settings, then the station editor, then a timetable, and
 * check the departures in Repo.state. The tests cover bulk entry, day selection, editing with
 * range checks, and deleting single or all departures. departures() flattens each departure to its
 * display text plus note, so Departure(6, 0, "A") reads "6:00A".
 */
package com.example.nexttrain

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The timetable editor, reached through Settings and the station editor. */
@RunWith(RobolectricTestRunner::class)
class TimetableEditTest : ScreenTest() {
    /**
     * single() twice fails the test unless there is exactly one station with exactly one
     * timetable.
     */
    private fun departures() = Repo.state.value!!.stations.single().timetables.single().departures.map { it.display() + it.note }

    private fun open(vararg deps: Departure): ActivityScenario<MainActivity> {
        // With no departures, takeIf yields null, orEmpty leaves the station without timetables,
        // and the test then opens the add button instead of the existing timetable.
        val tt = listOf(Timetable("t", "平日", setOf(DayType.MON), deps.toList())).takeIf { deps.isNotEmpty() }
        Repo.write(appContext, AppData(stations = listOf(Station("s", "目白", timetables = tt.orEmpty()))))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("設定").performClick()
        compose.onNodeWithText("目白").performClick()
        val target = if (deps.isEmpty()) "時刻表を追加" else "平日"
        // Scrolls the scrollable container until the target text is shown, so the following click
        // can reach it.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(target))
        compose.onNodeWithText(target).performClick()
        return scenario
    }

    @Test
    fun newTimetableFilledInBulkIsUsedOnItsDay() {
        val scenario = open()
        // With no holiday sets, this gives today's day type, so the new timetable is checked
        // against the day the test runs.
        val today = Schedule.dayTypeOf(LocalDate.now(), emptySet(), emptySet())
        compose.onNode(hasSetTextAction()).performTextInput("特別")
        compose.onNodeWithText(today.label).performClick()
        compose.onNodeWithText("列車を一括追加（時刻表から転記）").performClick()
        // The dialog filter skips the timetable name field, which also accepts text. Each line is
        // an hour then minutes: "6 05 20 45" gives 6:05, 6:20 and 6:45, "7:" is read like 7, a
        // line without numbers is skipped, and 24 is taken as an hour.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("6 05 20 45\n7: 00 15 30\n見出し\n24 10")
        compose.onNodeWithText("追加").performClick()
        assertEquals(listOf("6:05", "6:20", "6:45", "7:00", "7:15", "7:30", "24:10"), departures())
        // After one tap, the set holds only today's type.
        assertEquals(setOf(today), Repo.state.value!!.stations.single().timetables.single().dayTypes)
        repeat(3) {
            // Three back presses leave both editors, and waitForIdle lets each navigation settle
            // before the next.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
        }
        compose.onNodeWithText("特別").assertExists()
    }

    @Test
    fun editedDepartureMovesIntoOrder() {
        open(Departure(6, 0), Departure(7, 0), Departure(8, 0))
        compose.onNodeWithText("6:00").performClick()
        // 30:00 is outside the accepted range, so saving shows the error and keeps the field.
        compose.onNode(hasSetTextAction() and hasText("6:00")).performTextReplacement("30:00")
        compose.onNodeWithText("保存").performClick()
        compose.onNodeWithText("0:00〜29:59 で入力してください").assertExists()
        // The field still holds 30:00, which shows the rejected save left the editor open.
        compose.onNodeWithText("30:00").performTextReplacement("7:30")
        compose.onNodeWithText("保存").performClick()
        // The edited 6:00 becomes 7:30 and is stored between 7:00 and 8:00, not in its old first
        // place.
        assertEquals(listOf("7:00", "7:30", "8:00"), departures())
    }

    @Test
    fun removeOneOfTwoEqualThenClearAll() {
        open(Departure(6, 0, "A"), Departure(6, 0, "A"), Departure(7, 0))
        // Both equal departures have the same description. Deleting the second removes one copy
        // only, and the remaining one keeps its note.
        compose.onAllNodes(hasContentDescription("6:00 を削除"))[1].performClick()
        assertEquals(listOf("6:00A", "7:00"), departures())
        compose.onNodeWithText("全削除").performClick()
        assertTrue(departures().isEmpty())
    }
}
