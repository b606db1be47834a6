/*
 * Robolectric tests of the home-screen widget, hosted through the shadow AppWidgetManager. The
 * first test seeds Repo, adds a widget and reads the header views, then builds the list rows from
 * WidgetListService's factory and compares their colours around the next train. The second test
 * checks that AlarmScheduler sets a tick for the next minute only while a widget exists, and that
 * the provider cancels it once the last widget is disabled.
 */
package com.example.nexttrain

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widget and its minute alarm, as a launcher hosts them. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * A getter, so each use fetches the shadow of the current alarm service.
     */
    private val alarms get() = shadowOf(appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * The !! fails the test when the layout lacks the id.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * createWidget makes the provider build this layout and returns the new widget id.
     */
    private fun addWidget(): Int =
        shadowOf(AppWidgetManager.getInstance(appContext)).createWidget(NextTrainWidget::class.java, R.layout.widget_next_train)

    @Test
    fun widgetShowsStationAndColouredRows() {
        Repo.write(appContext, AppData(stations = listOf(stationAround("a", "渋谷", -3, 4, 20, timetable = "平日"))))
        val id = addWidget()
        val view = shadowOf(AppWidgetManager.getInstance(appContext)).getViewFor(id)
        assertEquals("渋谷", view.text(R.id.widget_station))
        assertEquals("平日", view.text(R.id.widget_daytype))

        val factory = Robolectric.setupService(WidgetListService::class.java).onGetViewFactory(Intent())
        // Loads the rows before count and getViewAt are read, as a host would.
        factory.onDataSetChanged()
        // apply inflates each RemoteViews into a real view tree so text and colours can be read.
        val rows = (0 until factory.count).map { factory.getViewAt(it).apply(appContext, FrameLayout(appContext)) }
        val colours = rows.map { it.findViewById<TextView>(R.id.item_time)!!.currentTextColor }
        // Yesterday's, today's and tomorrow's trains: the row after the past ones is the next.
        val next = rows.indexOfFirst { it.text(R.id.item_left).startsWith("あと") }
        assertEquals(appContext.getColor(R.color.widget_past), colours[next - 1])
        assertEquals(appContext.getColor(R.color.widget_accent), colours[next])
        assertEquals(appContext.getColor(R.color.widget_text), colours[next + 1])
        assertEquals("3分前", rows[next - 1].text(R.id.item_left))
    }

    @Test
    fun tickAlarmFollowsWidgets() {
        Repo.write(appContext, AppData())
        AlarmScheduler.schedule(appContext)
        // With no widget, scheduling sets no alarm.
        assertNull(alarms.peekNextScheduledAlarm())

        // Adding a widget is enough to schedule the tick.
        addWidget()
        val alarm = alarms.peekNextScheduledAlarm()!!
        val nextMinute = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)
        val expected = nextMinute.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The 60-second tolerance covers the clock passing a minute boundary between scheduling
        // and this check.
        assertEquals(expected.toDouble(), alarm.triggerAtMs.toDouble(), 60_000.0)
        assertEquals(ACTION_TICK, shadowOf(alarm.operation).savedIntent.action)

        // The launcher tells the provider when its last widget is gone.
        appContext.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(appContext, NextTrainWidget::class.java))
        // Runs the queued broadcast on the main looper before checking that the alarm is gone.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
