package com.example.nexttrain

import android.content.Context
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/** Quick check: do we have at least one foreground location permission? */
fun hasLocationPermission(ctx: Context): Boolean {
    val fine = androidx.core.content.ContextCompat.checkSelfPermission(
        ctx, android.Manifest.permission.ACCESS_FINE_LOCATION
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    val coarse = androidx.core.content.ContextCompat.checkSelfPermission(
        ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    // Either grant is enough, so coarse-only access also returns true.
    return fine || coarse
}

fun hasBackgroundLocationPermission(ctx: Context): Boolean {
    // Below Android 10 there is no separate background permission, so a foreground grant also
    // covers background use.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
        return hasLocationPermission(ctx) // foreground-only behavior on old Android
    }
    return androidx.core.content.ContextCompat.checkSelfPermission(
        ctx, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
}

/**
 * The device position as (latitude, longitude): the fused provider's last location, else a current
 * fix, each within a time limit. Null when there is none or the lookup fails.
 */
suspend fun fetchCurrentLocation(ctx: Context): Pair<Double, Double>? {
    val client = LocationServices.getFusedLocationProviderClient(ctx)
    val last = withTimeoutOrNull(4_000) { runCatching { client.lastLocation.await() }.getOrNull() }
    val loc = last ?: run {
        val req = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(10_000)
            .build()
        val cts = CancellationTokenSource()
        withTimeoutOrNull(11_000) {
            runCatching { client.getCurrentLocation(req, cts.token).await() }.getOrNull()
        }.also { cts.cancel() }
    }
    return loc?.let { it.latitude to it.longitude }
}
