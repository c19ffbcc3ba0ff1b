/*
 * Starts a BootManager when the process creates the application, and turns it into the single
 * LauncherImpl component only when getOrCreateComponent is first called. The companion's fields
 * are process-wide state guarded by the companion's lock. getOrCreateComponent calls init itself,
 * so it also works before onCreate has run. onTerminate disposes everything and resets the flags,
 * so a later request builds a new component. Debuggable builds also install a debug logger and
 * StrictMode.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import androidx.work.Configuration
import weather.Logger
import weather.configureVmPolicy

class LauncherApplication : Application(), Configuration.Provider {

    companion object {

        /**
         * Set in onCreate from the manifest flag; it reads false before then.
         */
        private var debuggable = false

        val isDebuggable: Boolean get() = debuggable

        private var initialized = false

        @Volatile
        private var componentInstance: LauncherImpl? = null

        private var bootManager: BootManager? = null

        fun init(context: Context) {
            synchronized(this) {
                if (!initialized) {
                    // While initialized is false, no boot manager may exist yet; otherwise require
                    // throws IllegalArgumentException.
                    require(bootManager == null)
                    bootManager = BootManager(context)
                    initialized = true
                }
            }
        }

        /*
        Returns the component, creating it on the first call.
        */
        fun getOrCreateComponent(context: Context): LauncherImpl {
            // The fast path reads without the lock, and the second read inside the lock stops two
            // threads from both finishing the boot manager.
            var instance = componentInstance
            if (instance != null) {
                return instance
            }
            synchronized(this) {
                instance = componentInstance
                if (instance == null) {
                    init(context)
                    // The init call just above guarantees a boot manager here; it is cleared
                    // afterwards, so it is finished only once.
                    instance = bootManager!!.finishOnMainThread()
                    componentInstance = instance
                    bootManager = null
                }
                return instance!!
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        initDebugChecks()
        init(this)
    }

    /**
     * WorkManager starts on demand with this configuration, the first time work is scheduled.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onTerminate() {
        super.onTerminate()
        componentInstance?.dispose()
        dralalio.launcher.savesystem.SaveSystemDatabase.release()
        componentInstance = null
        // A boot manager whose component was never asked for goes too.
        bootManager = null
        // A later start builds the component anew.
        initialized = false
    }

    private fun initDebugChecks() {
        // For example, flags with the debuggable bit set give FLAG_DEBUGGABLE after the mask and
        // compare true; any other flags give 0.
        debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == ApplicationInfo.FLAG_DEBUGGABLE)
        if (!debuggable) return
        Logger.install(Logger.DebugTree())
        enableStrictMode()
    }

    private fun enableStrictMode() {
        // Main-thread disk reads and writes are allowed; every other detected thread violation is
        // logged and shown in a dialog.
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .permitDiskReads()
                .permitDiskWrites()
                .penaltyLog()
                .penaltyDialog()
                .build()
        )
        // configureVmPolicy chooses which VM checks to turn on, and logging is then added as the
        // penalty.
        StrictMode.VmPolicy.Builder().also {
            configureVmPolicy(it)
        }.penaltyLog().build().let {
            StrictMode.setVmPolicy(it)
        }
    }
}
