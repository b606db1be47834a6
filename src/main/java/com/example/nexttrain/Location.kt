package com.example.nexttrain

import android.content.Context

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
