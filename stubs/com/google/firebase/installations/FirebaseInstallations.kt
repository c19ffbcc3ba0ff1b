// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which is not
// served here. There is no installation backend, so no token is ever issued: every getToken task
// fails.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseInstallations private constructor() {

    fun getToken(forceRefresh: Boolean): Task<InstallationTokenResult> =
        Tasks.forException(IllegalStateException("Firebase Installations is not available"))

    companion object {
        private val instance = FirebaseInstallations()

        // Needs no initialized FirebaseApp here, unlike Firebase, whose getInstance throws without
        // one.
        @JvmStatic
        fun getInstance(): FirebaseInstallations = instance
    }
}
