/*
 * Adds debug VM checks to a builder that the caller then builds and installs. No penalties are set
 * here.
 */
package weather

import android.os.Build
import android.os.StrictMode

/**
 * The VM checks of the debug build: leaked database cursors, closeables, activities and
 * registrations, and file URIs handed to other apps. Untagged sockets are left out, since the
 * libraries in use do not tag theirs.
 */
fun configureVmPolicy(builder: StrictMode.VmPolicy.Builder) {
    builder.detectLeakedSqlLiteObjects()
        .detectLeakedClosableObjects()
        .detectActivityLeaks()
        .detectLeakedRegistrationObjects()
        .detectFileUriExposure()
    // detectContentUriWithoutPermission exists only from API 26 on, so older devices skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.detectContentUriWithoutPermission()
    }
}
