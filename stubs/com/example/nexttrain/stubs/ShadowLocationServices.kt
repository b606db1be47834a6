/*
 * Stand-in for Google Play services' fused location provider (LocationServices), which cannot run
 * under Robolectric. It is a Robolectric shadow, registered in src/test/resources/
 * robolectric.properties, whose client answers getLastLocation and getCurrentLocation from the
 * device location that Robolectric's LocationManager holds, as a test or the start sets it. The
 * app calls no other member of the client.
 */
package com.example.nexttrain.stubs

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(ctx: Context): FusedLocationProviderClient {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val type = FusedLocationProviderClient::class.java
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                when (method.name) {
                    // The newest fix any provider holds.
                    "getLastLocation" -> Tasks.forResult(lm.allProviders.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time })
                    "getCurrentLocation" -> current(lm, args[1] as CancellationToken)
                    else -> throw UnsupportedOperationException("stand-in: ${method.name}")
                }
            } as FusedLocationProviderClient
        }

        /** A fresh GPS fix from the LocationManager, cancelled with [token]. */
        private fun current(lm: LocationManager, token: CancellationToken): Task<Location?> {
            val result = TaskCompletionSource<Location?>()
            val signal = CancellationSignal()
            token.onCanceledRequested { signal.cancel() }
            lm.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, Runnable::run) { result.trySetResult(it) }
            return result.task
        }
    }
}
