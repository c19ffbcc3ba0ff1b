package weather

import dralalio.launcher.util.LazyFactory

class AppPriorityRanker(
    private val apps: List<AppIdentity>
) {
    /**
     * Determines the priority rank of an app: index + 3 for apps in the list, 2 for preferred
     * packages and matching feature bits, 1 if [isPlayStoreApp], else 0.
     */
    fun rankFor(app: AppIdentity, appFeatures: Long, isPlayStoreApp: Boolean): Int {
        // Listed apps outrank all others, and a later index ranks higher. For example, index 0
        // gives 3 and index 2 gives 5.
        if (apps.isNotEmpty()) {
            val index = apps.indexOf(app)
            if (index >= 0) return index + 3 // High priority for specific listed apps
        }

        if (PREFERRED_PACKAGES.value.contains(app.packageName)) {
            return 2
        }

        // With no feature bits, only the Play Store flag counts.
        if (appFeatures == 0L) {
            return if (isPlayStoreApp) 1 else 0
        }

        // Every bit in the mask must be set, not just any of them.
        if ((appFeatures and 6299456L) == 6299456L) {
            return 2
        }

        if ((appFeatures and 458752L).toInt() == 458752) {
            return 2
        }

        if (isPlayStoreApp) {
            return 1
        }

        return 0
    }

    companion object {
        private val PREFERRED_PACKAGES: Lazy<Set<String>> = LazyFactory.create(
            PreferredPackagesProvider
        )
    }
}
