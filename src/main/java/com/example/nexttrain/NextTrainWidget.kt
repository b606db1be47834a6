/*
 * Draws every placed widget from the data Repo loads: the station name, a day-type subtitle, a
 * list filled by WidgetListService, and buttons to open the app, refresh, or jump to the current
 * row. Button taps come back to this provider as broadcasts, and onReceive redraws in response.
 * render first does a full update and then a partial update that only sets the list's scroll
 * position. refreshAll is public, and Repo.update calls it after data changes.
 */
package com.example.nexttrain

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import java.time.LocalDateTime

class NextTrainWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Every system-driven update also scrolls the list back to the current train.
        for (id in ids) render(ctx, mgr, id, scrollToNow = true)
        AlarmScheduler.schedule(ctx)
    }

    override fun onEnabled(ctx: Context) {
        AlarmScheduler.schedule(ctx)
        LocationScheduler.reschedule(ctx)
    }
    override fun onDisabled(ctx: Context) {
        AlarmScheduler.cancel(ctx)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            ACTION_NOW -> {
                // データ変化を通知してからスクロール位置付きで再描画
                val mgr = AppWidgetManager.getInstance(ctx)
                // A value of 0 marks a missing widget id, and in that case all widgets are
                // redrawn.
                val id = intent.getIntExtra(EXTRA_WIDGET_ID, 0)
                if (id != 0) {
                    // The list's data is marked changed before render runs, so the adapter reloads
                    // before the scroll position is applied.
                    mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_list)
                    render(ctx, mgr, id, scrollToNow = true)
                } else {
                    refreshAll(ctx)
                }
            }
            ACTION_REFRESH -> {
                refreshAll(ctx)
                AlarmScheduler.schedule(ctx)
            }
            // The periodic tick is handled exactly like a manual refresh: all widgets are redrawn
            // and the alarm is scheduled again.
            ACTION_TICK -> {
                refreshAll(ctx)
                AlarmScheduler.schedule(ctx)
            }
            else -> super.onReceive(ctx, intent)
        }
    }

    companion object {
        fun ids(ctx: Context): IntArray =
            AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, NextTrainWidget::class.java))

        fun refreshAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val all = ids(ctx)
            // With no widgets placed, the method returns before notifying anything.
            if (all.isEmpty()) return
            mgr.notifyAppWidgetViewDataChanged(all, R.id.widget_list) // listデータを更新
            for (id in all) render(ctx, mgr, id, scrollToNow = true)
        }

        fun render(ctx: Context, mgr: AppWidgetManager, widgetId: Int, scrollToNow: Boolean) {
            val data = Repo.read(ctx)
            val station = data.activeStation()
            val (extra, excluded) = data.holidayOverrides()
            val now = LocalDateTime.now()

            val rv = RemoteViews(ctx.packageName, R.layout.widget_next_train)
            rv.setTextViewText(R.id.widget_station, station?.name ?: "駅が未登録")

            val subtitle = if (station != null) {
                // The subtitle is the matching timetable's name. With no timetable, it falls back
                // to the day type's label followed by "の時刻表なし".
                val tt = Schedule.timetableFor(station, now.toLocalDate(), extra, excluded)
                val dayType = Schedule.dayTypeOf(now.toLocalDate(), extra, excluded)
                tt?.name ?: "${dayType.label}の時刻表なし"
            } else ""
            rv.setTextViewText(R.id.widget_daytype, subtitle)

            // RemoteViewsService をセット
            val svc = Intent(ctx, WidgetListService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // The per-widget data URI keeps each widget's intent distinct, because the system
                // compares these intents without their extras. Without it, every widget would
                // share a single list adapter.
                this.data = Uri.parse("nexttrain://list/$widgetId")
            }
            rv.setRemoteAdapter(R.id.widget_list, svc)
            rv.setEmptyView(R.id.widget_list, R.id.widget_empty)

            // 駅名を押すとアプリ起動
            val openAppPI = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            rv.setOnClickPendingIntent(R.id.widget_station, openAppPI)

            // 行タップ用テンプレート
            val template = PendingIntent.getActivity(
                ctx, 1, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            // The template is mutable so that the fill-in intent of each row can add its own
            // extras.
            rv.setPendingIntentTemplate(R.id.widget_list, template)

            // 更新 / 現在行へ
            rv.setOnClickPendingIntent(R.id.widget_refresh, broadcast(ctx, ACTION_REFRESH, widgetId))
            rv.setOnClickPendingIntent(R.id.widget_now, broadcast(ctx, ACTION_NOW, widgetId))

            // まず全体更新
            mgr.updateAppWidget(widgetId, rv)

            // スクロールは「部分更新」で追いかける
            if (scrollToNow && station != null) {
                val window = Schedule.window(station, now, extra, excluded)
                if (window.entries.isNotEmpty()) {
                    val partial = RemoteViews(ctx.packageName, R.layout.widget_next_train)
                    // A negative nowIndex is clamped to 0, so the list then scrolls to the top.
                    partial.setScrollPosition(R.id.widget_list, window.nowIndex.coerceAtLeast(0))
                    mgr.partiallyUpdateAppWidget(widgetId, partial)
                }
            }
        }

        private fun broadcast(ctx: Context, action: String, widgetId: Int): PendingIntent {
            val intent = Intent(ctx, NextTrainWidget::class.java)
                .setAction(action)
                .putExtra(EXTRA_WIDGET_ID, widgetId)
                .setData(Uri.parse("nexttrain://$action/$widgetId"))
            return PendingIntent.getBroadcast(
                ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

    }
}
