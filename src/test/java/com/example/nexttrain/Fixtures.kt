package com.example.nexttrain

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * A station whose timetable (every day type) has departures [offsets] minutes from the current
 * minute, in that order, written as entered from today's midnight (24:xx after it; one before
 * midnight stands at yesterday's time).
 */
fun stationAround(id: String, name: String, vararg offsets: Int, timetable: String = "毎日"): Station {
    val minute = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)
    val deps = offsets.map { o ->
        val m = ChronoUnit.MINUTES.between(minute.toLocalDate().atStartOfDay(), minute.plusMinutes(o.toLong())).toInt()
        val entered = if (m < 0) m + 24 * 60 else m
        Departure(entered / 60, entered % 60, "普通")
    }
    return Station(id, name, timetables = listOf(Timetable("$id-t", timetable, DayType.entries.toSet(), deps)))
}

/** Grants the location permissions and, given [at] (latitude to longitude), puts the device there. */
fun grantLocation(at: Pair<Double, Double>? = null) {
    shadowOf(appContext as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    at?.let { (lat, lng) ->
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }
}

/** Keeps the device offline, so that the map asks no tile server. */
fun offline() {
    val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED)
    )
}

/** Drives the app's screens; WorkManager's work outlives a test, so it is cleared after each. */
abstract class ScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun clearWork() {
        WorkManager.getInstance(appContext).cancelAllWork().result.get()
    }
}
