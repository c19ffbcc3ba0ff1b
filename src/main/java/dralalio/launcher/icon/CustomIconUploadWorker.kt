/*
 * Uploads the custom icons the icon store lists as pending, one request per row, and marks each
 * row once it is handled. doWork reads the pending rows and looks up each row's item id among the
 * app rows. For each complete row it posts a JSON CustomIconInfo built from the app's package and
 * class and the row's names. A response outside 2xx or an IOException ends the run with retry.
 * That leaves the current row and all later ones unmarked, while rows already marked stay marked.
 */
package dralalio.launcher.icon

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import dralalio.launcher.backend.model.common.CustomIconInfo
import dralalio.launcher.core.LauncherApplication
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Sends the custom icons picked from icon packs (see [IconUploadHandler.getUploadables]) to the
 * backend, then marks each sent row so it is not sent again. Scheduled by IconUploadScheduler; a
 * failed request makes WorkManager retry later.
 */
class CustomIconUploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val database = LauncherApplication.getOrCreateComponent(applicationContext).database
        val iconDao = database.getIconDao()
        // An empty list ends the run as success without reading the app table or opening a
        // connection.
        val uploadables = iconDao.uploadables
        if (uploadables.isEmpty()) {
            return Result.success()
        }
        // Only app icons are uploaded (item_type 0), so the item id is an App row.
        val apps = database.getAppDao().getAll().associateBy { it.id() }
        // One client serves every request of this run.
        val client = OkHttpClient()
        for (uploadable in uploadables) {
            val app = apps[uploadable.itemId]
            val iconIppn = uploadable.iconIppn
            val iconResourceName = uploadable.iconResourceName
            val launcherIppn = uploadable.launcherIppn
            // A row whose app is gone or that lacks a name cannot be described, so it is marked
            // without being sent.
            if (app != null && iconIppn != null && iconResourceName != null && launcherIppn != null) {
                val info = CustomIconInfo(app.packageName(), app.className(), iconIppn, iconResourceName, launcherIppn)
                val request = Request.Builder()
                    .url(uploadUrl())
                    .post(Json.encodeToString(info).toRequestBody(JSON))
                    .build()
                try {
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            return Result.retry()
                        }
                    }
                } catch (e: IOException) {
                    return Result.retry()
                }
            }
            // Reached for sent rows and for skipped ones alike, so a skipped row is marked as
            // well.
            iconDao.markUploaded(uploadable.itemId, launcherIppn)
        }
        return Result.success()
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** The backend's address; the system property points runs and tests at another server. */
        private fun uploadUrl(): String =
            System.getProperty("dralalio.launcher.custom_icons_url", "https://backend.example/api/custom-icons")!!
    }
}
