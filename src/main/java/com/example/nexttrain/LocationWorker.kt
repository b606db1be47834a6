/*
 * Infers the nearest registered station from the device's location and saves it into the app's
 * shared state. The worker stops early when location use is off, a station is pinned, permission
 * is missing, or no station has coordinates. It first tries the last known location and falls back
 * to an active fix when enabled. A change of matched station triggers a widget refresh and an
 * alarm reschedule. Each return path reports success.
 */
package com.example.nexttrain

import android.content.Context
import android.location.Location
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

/** 現在地から最寄り登録駅を推定し、アプリ共通状態へ保存する Worker。 */
class LocationWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val data = Repo.read(ctx)
        if (!data.locationEnabled || data.pinnedStationId != null) return Result.success()
        if (!hasLocationPermission(ctx)) return Result.success()
        val targets = data.stations.filter { it.lat != null && it.lng != null }
        if (targets.isEmpty()) return Result.success()

        val client = LocationServices.getFusedLocationProviderClient(ctx)
        // runCatching turns a failed task into null, so both a timeout and an error fall through
        // to the active fix below.
        var location: Location? = withTimeoutOrNull(4_000) {
            runCatching { client.lastLocation.await() }.getOrNull()
        }
        // 最終位置が得られなければ、能動取得で現在地を補う。
        if (location == null && data.activeFixEnabled) {
            // Accepts a cached fix up to five minutes old and tries for up to 8 s; the outer 9 s
            // timeout bounds the await.
            val req = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                .setDurationMillis(8_000)
                .setMaxUpdateAgeMillis(5 * 60_000L)
                .build()
            val cts = CancellationTokenSource()
            location = withTimeoutOrNull(9_000) {
                runCatching { client.getCurrentLocation(req, cts.token).await() }.getOrNull()
            }
            // Cancelling the token ends a request still pending after the timeout.
            cts.cancel()
        }
        if (location == null) {
            // Only the note changes, so the previous autoStationId and lastLocationAt remain.
            Repo.write(ctx, data.copy(lastLocationNote = "位置を取得できませんでした"))
            return Result.success()
        }
        val dists = targets.map { it to distanceTo(location, it) }
        val nearest = dists.minByOrNull { it.second }
        // The nearest station matches only inside its own radius: 320 m away with radiusM 300
        // gives no match, but the note still reports the distance.
        val matched = nearest?.takeIf { (station, distanceM) -> distanceM <= station.radiusM }?.first
        val note = nearest?.let { (station, distanceM) -> "%s まで %.0fm".format(station.name, distanceM) }.orEmpty()
        // Writing only on a change of station avoids refreshing widgets and rescheduling alarms on
        // every run.
        if (matched != null && matched.id != data.autoStationId) {
            Repo.write(ctx, data.copy(
                autoStationId = matched.id,
                lastLocationAt = System.currentTimeMillis(),
                lastLocationNote = note))
            // 駅が確定した。対象駅を表示するようウィジェットを即更新。
            NextTrainWidget.refreshAll(ctx)
            // 自動判定駅が変わったのでアラームを再予約する。
            AlarmScheduler.schedule(ctx)
        } else {
            // autoStationId is kept even when the device is now outside every radius.
            Repo.write(ctx, data.copy(lastLocationAt = System.currentTimeMillis(), lastLocationNote = note))
        }
        return Result.success()
    }

    /**
     * Returns metres; the non-null assertions hold because only stations with both coordinates
     * reach here.
     */
    private fun distanceTo(loc: Location, s: Station): Float {
        val out = FloatArray(1)
        Location.distanceBetween(loc.latitude, loc.longitude, s.lat!!, s.lng!!, out)
        return out[0]
    }
}
