/*
 * Wraps the fused location provider's callback and Task APIs as suspend functions. requestLocation
 * registers a one-shot callback and resumes with its first fix, bounded by the timeout.
 * getLastLocation turns the cached-location Task into a nullable result. Both give null instead of
 * throwing when no location is obtained.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One-off location lookups through the fused location provider. The callers hold the location
 * permission.
 */
object LocationHelper {
    /** How long a fresh fix may take before the lookup gives up. */
    private const val TIMEOUT_MS = 30_000L

    /** A request for a single fix at city-block accuracy, which is enough for the weather. */
    fun createLocationRequest(): LocationRequest = LocationRequest.create()
        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        .setInterval(10_000L)
        .setFastestInterval(1_000L)
        .setNumUpdates(1)
        .setExpirationDuration(TIMEOUT_MS)

    /** A fresh fix for [request]; null when none comes within the timeout or the request fails. */
    @SuppressLint("MissingPermission")
    suspend fun requestLocation(client: FusedLocationProviderClient, request: LocationRequest): Location? =
        withTimeoutOrNull(TIMEOUT_MS) {
            // When withTimeoutOrNull expires it cancels this wait, which runs the
            // invokeOnCancellation handler below, and the whole call yields null.
            suspendCancellableCoroutine<Location?> { continuation ->
                val callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        // Unregisters at once, so the first update is also the last one this
                        // callback handles.
                        client.removeLocationUpdates(this)
                        // isActive skips a result that arrives after the timeout or the failure
                        // listener has already ended the wait; resuming twice would throw.
                        if (continuation.isActive) continuation.resume(result.lastLocation)
                    }
                }
                // Callbacks are delivered on the main looper, so onLocationResult runs on the main
                // thread.
                client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                    .addOnFailureListener { if (continuation.isActive) continuation.resume(null) }
                // If the wait is cancelled before any fix comes, for example after 30 s without
                // one, the callback is removed so the provider stops working for it.
                continuation.invokeOnCancellation { client.removeLocationUpdates(callback) }
            }
        }

    /** The last location the device knew; null when there is none or the lookup fails. */
    @SuppressLint("MissingPermission")
    suspend fun getLastLocation(client: FusedLocationProviderClient): Location? =
        suspendCancellableCoroutine { continuation ->
            client.lastLocation
                .addOnSuccessListener { continuation.resume(it) }
                .addOnFailureListener { continuation.resume(null) }
        }
}
