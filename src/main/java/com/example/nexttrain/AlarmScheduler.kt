package com.example.nexttrain

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Wakes the widget at the start of every minute with [ACTION_TICK] while widgets exist. */
object AlarmScheduler {

    private fun tick(ctx: Context, flags: Int): PendingIntent? = PendingIntent.getBroadcast(
        ctx, 0,
        Intent(ctx, NextTrainWidget::class.java).setAction(ACTION_TICK),
        flags or PendingIntent.FLAG_IMMUTABLE
    )

    private fun alarms(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** Sets the next tick; with no widget on the home screen, cancels it instead. */
    fun schedule(ctx: Context) {
        if (NextTrainWidget.ids(ctx).isEmpty()) {
            cancel(ctx)
            return
        }
        val next = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)
        val at = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        alarms(ctx).set(AlarmManager.RTC, at, tick(ctx, PendingIntent.FLAG_UPDATE_CURRENT)!!)
    }

    fun cancel(ctx: Context) {
        val pi = tick(ctx, PendingIntent.FLAG_NO_CREATE) ?: return
        alarms(ctx).cancel(pi)
        pi.cancel()
    }
}
