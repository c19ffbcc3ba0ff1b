/*
 * Stand-in for libsu's Shell (com.topjohnwu.superuser, not served by Maven Central): only the
 * members the launcher calls. Each job runs its commands through `su -c`; where there is no `su`
 * (or it is refused, or the timeout passes) the job fails. Results are delivered on the main thread.
 */
package com.topjohnwu.superuser

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

abstract class Shell private constructor() {

    /** Global shell settings. */
    object Config {
        @Volatile
        internal var timeoutSeconds: Long = 0L

        @Volatile
        internal var verbose = false

        /** Seconds a job may take before it counts as failed; 0 waits without limit. */
        @JvmStatic
        fun setTimeout(seconds: Long) {
            // Here it limits each job; in libsu it limits only how long building a new shell may
            // take.
            timeoutSeconds = seconds
        }

        /** Whether commands and their output are logged. */
        @JvmStatic
        fun verboseLogging(verbose: Boolean) {
            this.verbose = verbose
        }
    }

    /** The outcome of a job: its exit code and output lines. */
    class Result internal constructor(val code: Int, val out: List<String>, val err: List<String>) {
        val isSuccess: Boolean
            get() = code == 0
    }

    fun interface ResultCallback {
        fun onResult(result: Result)
    }

    /** Commands to run in a root shell. */
    class Job internal constructor(private val commands: Array<out String>) {

        /** Runs the commands off the main thread and reports the result to [callback] on it. */
        fun submit(callback: ResultCallback?) {
            executor.execute {
                val result = exec()
                if (callback != null) {
                    Handler(Looper.getMainLooper()).post { callback.onResult(result) }
                }
            }
        }

        /** Runs the commands on the calling thread. */
        fun exec(): Result {
            val script = commands.joinToString("\n")
            return try {
                // Each job starts its own su process, so a directory or variable set in one job is
                // gone in the next, unlike libsu, whose jobs share one main shell.
                val process = ProcessBuilder("su", "-c", script).start()
                val timeout = Config.timeoutSeconds
                val finished = if (timeout > 0) process.waitFor(timeout, TimeUnit.SECONDS) else {
                    process.waitFor()
                    true
                }
                if (!finished) {
                    process.destroy()
                    return Result(-1, emptyList(), listOf("timeout"))
                }
                val out = process.inputStream.bufferedReader().readLines()
                val err = process.errorStream.bufferedReader().readLines()
                if (Config.verbose) {
                    android.util.Log.d("LIBSU", "$script -> ${process.exitValue()}")
                }
                Result(process.exitValue(), out, err)
            } catch (e: IOException) {
                // No su binary on this system.
                Result(-1, emptyList(), listOf(e.toString()))
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Result(-1, emptyList(), listOf(e.toString()))
            }
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()

        /** A job running [commands] as root. */
        @JvmStatic
        fun su(vararg commands: String): Job = Job(commands)
    }
}
