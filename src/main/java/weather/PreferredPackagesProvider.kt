/*
 * Supplies, as a no-argument function, the fixed set of package names that AppPriorityRanker ranks
 * as preferred. The ranker passes this object to LazyFactory.create and keeps the resulting Lazy.
 */
package weather

/**
 * Package names that are always ranked as preferred.
 */
internal object PreferredPackagesProvider : () -> Set<String> {
    override fun invoke(): Set<String> {
        // Each call builds a new set, and membership is an exact package-name match.
        return setOf(
            "com.google.android.apps.photos",
            "com.google.android.apps.maps",
            "com.google.android.gm",
            "com.google.android.deskclock",
            "com.whatsapp",
            "com.facebook.orca",
            "com.google.android.youtube",
            "com.spotify.music",
            "com.instagram.android",
            "com.snapchat.android",
            "com.viber.voip",
            "com.twitter.android",
            "com.google.android.music",
            "com.google.android.calendar",
            "com.netflix.mediaclient",
            "bbc.iplayer.android"
        )
    }
}
