/*
 * Enqueues one run of CustomIconUploadWorker under a single unique work name. A deferred run waits
 * eight hours, and then also needs an unmetered network, charging and a battery that is not low;
 * it retries with exponential backoff starting from five minutes. An immediate run sets none of
 * these.
 */
package dralalio.launcher.util

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dralalio.launcher.icon.CustomIconUploadWorker
import java.util.concurrent.TimeUnit

object IconUploadScheduler {
    private fun buildConstraints() =
        // Constraints WHEN SCHEDULING ONE TIME LATER
        Constraints.Builder().apply {
            setRequiredNetworkType(NetworkType.UNMETERED)
            setRequiresBatteryNotLow(true)
            setRequiresCharging(true)
        }.build()

    /**
     * The REPLACE policy cancels an unfinished run of the same name, so an immediate call
     * supersedes a deferred run that is still waiting.
     */
    fun schedule(context: Context, immediate: Boolean = false) {
        // WHEN SCHEDULING ONE TIME LATER
        val oneTimeWorkRequest = OneTimeWorkRequest.Builder(CustomIconUploadWorker::class.java).run {
            if (!immediate) {
                setInitialDelay(8, TimeUnit.HOURS)
                setConstraints(buildConstraints())
                setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            }
            build()
        }


        // WHEN SCHEDULING ONE TIME LATER AND ASAP
        WorkManager.getInstance(context)
            .enqueueUniqueWork("CustomIconUploadWork.OneTime", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest)
    }
}
