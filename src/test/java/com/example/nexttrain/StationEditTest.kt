/*
 * Robolectric Compose tests of the station editor that seed AppData through Repo, launch
 * MainActivity and walk from the settings icon into the editor. Every step is checked against the
 * live Repo.state rather than a restarted app, so edits must be stored as soon as they are made.
 * The icon buttons are found by the iconButtons matcher and told apart only by their index.
 * findMap digs the osmdroid MapView out of the window's view tree so the test can move the map the
 * way a drag would.
 */
package com.example.nexttrain

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The station editor and the map, reached from Home and Settings. */
@RunWith(RobolectricTestRunner::class)
class StationEditTest : ScreenTest() {
    /** The top bar's icon buttons carry no text: back first, then delete. */
    private val iconButtons = SemanticsMatcher("icon button") {
        // A text field also takes clicks but carries EditableText, and a labelled button carries
        // Text, so only icon-only buttons match, in screen order.
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config && SemanticsProperties.EditableText !in it.config
    }

    /**
     * Reads the current in-memory state, and the !! fails the test if nothing has been loaded yet.
     */
    private fun stations() = Repo.state.value!!.stations

    /**
     * The data is written before launch so the activity starts with it; name can be a station's
     * name or the add button's label, whichever node the settings screen shows.
     */
    private fun open(data: AppData, name: String): ActivityScenario<MainActivity> {
        Repo.write(appContext, data)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("設定").performClick()
        compose.onNodeWithText(name).performClick()
        return scenario
    }

    @Test
    fun addRenameAndDelete() {
        // Empty AppData makes the home screen show its no-station text and add button.
        Repo.write(appContext, AppData())
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("駅が未登録").assertExists()
        compose.onNodeWithText("駅を追加").performClick()
        compose.onNodeWithText("新しい駅").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("新宿")
        // The placeholder goes once a name is typed, and the next line shows the station was
        // stored on that first input.
        compose.onNodeWithText("新しい駅").assertDoesNotExist()
        assertEquals("新宿", stations().single().name)
        // Clearing and retyping checks that the stored name follows the field's latest contents
        // rather than the first value.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("新宿三丁目")
        assertEquals("新宿三丁目", stations().single().name)

        // Index 1 is the delete button. Cancelling its confirmation must leave the station, and
        // only the second confirmed attempt removes it and leaves the editor.
        compose.onAllNodes(iconButtons)[1].performClick()
        compose.onNodeWithText("キャンセル").performClick()
        assertEquals(1, stations().size)
        compose.onAllNodes(iconButtons)[1].performClick()
        compose.onNodeWithText("削除").performClick()
        assertTrue(stations().isEmpty())
        compose.onNodeWithText("設定").assertExists()
    }

    @Test
    fun radiusIsSavedAndANamelessStationIsDropped() {
        open(AppData(), "駅を追加")
        // The slider is driven through its SetProgress action. A value of 1500f comes back as the
        // integer radiusM 1500.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1500f) }
        assertEquals(1500, stations().single().radiusM)
        // The station exists with no name until back is pressed, and then the back button drops it
        // instead of keeping a nameless entry.
        compose.onAllNodes(iconButtons)[0].performClick()
        assertTrue(stations().isEmpty())
    }

    @Test
    fun currentLocationAsksThenSetsAndClears() {
        val scenario = open(AppData(stations = listOf(Station("s", "目黒"))), "目黒")
        compose.onNodeWithText("現在地を使う").performClick()
        // Without permission, the first tap only requests fine location, and lat stays null.
        scenario.onActivity { assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(it as ComponentActivity).lastRequestedPermission.requestedPermissions) }
        assertNull(stations().single().lat)

        // With a fix available, the second tap stores it. The 1e-9 tolerance checks that both
        // coordinates are kept as given.
        grantLocation(35.6339 to 139.7157)
        compose.onNodeWithText("現在地を使う").performClick()
        compose.onNodeWithText("現在地を設定しました").assertExists()
        assertEquals(35.6339, stations().single().lat!!, 1e-9)
        assertEquals(139.7157, stations().single().lng!!, 1e-9)

        // Clearing removes both lat and lng together.
        compose.onNodeWithText("クリア").performClick()
        assertNull(stations().single().lat)
        assertNull(stations().single().lng)
    }

    @Test
    fun mapCentreIsSaved() {
        offline()
        // The station starts with coordinates, so the map must open centred on them, as the 1e-4
        // check below confirms.
        val scenario = open(AppData(stations = listOf(Station("s", "大阪", 34.7025, 135.4959))), "大阪")
        compose.onNodeWithText("地図で選ぶ").performClick()
        compose.onNodeWithText("この位置にする").assertExists()
        lateinit var map: MapView
        scenario.onActivity { map = findMap(it.window.decorView)!! }
        assertEquals(34.7025, map.mapCenter.latitude, 1e-4)
        // The user drags the map to another point.
        map.controller.setCenter(GeoPoint(34.7331, 135.5002))
        // Confirming saves the map's current centre, not the station's earlier coordinates, and
        // returns to the editor.
        compose.onNodeWithText("この位置にする").performClick()
        assertEquals(34.7331, stations().single().lat!!, 1e-4)
        assertEquals(135.5002, stations().single().lng!!, 1e-4)
        compose.onNodeWithText("現在地を使う").assertExists()
    }

    /**
     * Depth-first search that returns the first MapView found, or null when the tree holds none,
     * which the !! at the caller turns into a failure.
     */
    private fun findMap(v: android.view.View): MapView? = v as? MapView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }
}
