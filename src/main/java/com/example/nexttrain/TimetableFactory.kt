package com.example.nexttrain

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.time.LocalDateTime

/**
 * RemoteViewsFactory that feeds the widget's timetable list.
 *
 * Each item shows a departure time, a relative label and a note (see
 * `widget_item.xml`). The list is a window of up to 10 departures before and
 * 10 after now. Rows that have passed are dimmed and the next departure is
 * highlighted.
 *
 * Data is re-read through Repo on every onDataSetChanged.
 */
internal class TimetableFactory(
    private val ctx: Context,
) : RemoteViewsService.RemoteViewsFactory {

    private var items: List<Schedule.Entry> = emptyList()
    private var nowIndex: Int = 0
    private var builtAt: LocalDateTime = LocalDateTime.now()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        val snap = Repo.read(ctx)
        val station = snap.activeStation()
        val overrides = snap.holidayOverrides()

        // Stamped even when there is no station, and reused by getViewAt so every relative label
        // is measured from the same moment as the window rather than from render time.
        builtAt = LocalDateTime.now()
        // With no active station the list is empty, so getCount returns 0.
        if (station == null) {
            items = emptyList()
            nowIndex = 0
            return
        }
        val window = Schedule.window(
            station, builtAt, overrides.first, overrides.second,
            10, 10
        )
        items = window.entries
        nowIndex = window.nowIndex
    }

    override fun onDestroy() { items = emptyList() }
    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        val e = items[position]
        // Negative before the next departure, zero for it, positive after it; e.g. nowIndex 10 and
        // position 7 gives -3.
        val rel = position - nowIndex
        val rv = RemoteViews(ctx.packageName, R.layout.widget_item)

        rv.setTextViewText(R.id.item_time, e.departure.display())
        rv.setTextViewText(R.id.item_note, e.departure.note)

        val (timeColor, noteColor) = when {
            rel < 0 -> ctx.getColor(R.color.widget_past) to ctx.getColor(R.color.widget_past)
            rel == 0 -> ctx.getColor(R.color.widget_accent) to ctx.getColor(R.color.widget_text)
            else -> ctx.getColor(R.color.widget_text) to ctx.getColor(R.color.widget_dim)
        }
        rv.setTextColor(R.id.item_time, timeColor)
        rv.setTextColor(R.id.item_note, noteColor)

        // Relative label for the departure, coloured like the time column
        // except that upcoming rows after the next one are dimmed.
        rv.setTextViewText(R.id.item_left, Schedule.relativeLabel(builtAt, e.at))
        rv.setTextColor(
            R.id.item_left,
            when {
                rel < 0 -> ctx.getColor(R.color.widget_past)
                rel == 0 -> ctx.getColor(R.color.widget_accent)
                else -> ctx.getColor(R.color.widget_dim)
            }
        )

        // Fill-in intent so each row reacts to a tap.
        rv.setOnClickFillInIntent(R.id.item_root, Intent())
        return rv
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    override fun getItemId(p: Int): Long = p.toLong()
    /**
     * Ids are positions, and a position can hold a different departure after each rebuild.
     */
    override fun hasStableIds(): Boolean = false
}
