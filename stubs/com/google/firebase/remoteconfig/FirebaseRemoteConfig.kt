// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which is not served
// here. It knows only the defaults set on it; a fetch reaches no server and so activates nothing
// new (its task succeeds with false), and no value ever has the remote source.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, String>()

    fun setDefaultsAsync(values: Map<String, Any>): Task<Void?> {
        synchronized(defaults) {
            defaults.clear()
            // Every value goes through toString here, while Remote Config turns a byte array into
            // the string its bytes decode to.
            values.forEach { (key, value) -> defaults[key] = value.toString() }
        }
        return Tasks.forResult(null)
    }

    /** Nothing is fetched, so nothing is activated: the result is false. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun getValue(key: String): FirebaseRemoteConfigValue {
        val default = synchronized(defaults) { defaults[key] }
        return if (default != null) {
            Value(default, VALUE_SOURCE_DEFAULT)
        } else {
            Value(DEFAULT_VALUE_FOR_STRING, VALUE_SOURCE_STATIC)
        }
    }

    fun getString(key: String): String = getValue(key).asString()

    fun getLong(key: String): Long = getValue(key).asLong()

    fun getBoolean(key: String): Boolean = getValue(key).asBoolean()

    private class Value(private val value: String, override val source: Int) : FirebaseRemoteConfigValue {
        override fun asString(): String = value

        override fun asLong(): Long =
            if (source == VALUE_SOURCE_STATIC) DEFAULT_VALUE_FOR_LONG else value.trim().toLong()

        override fun asDouble(): Double =
            if (source == VALUE_SOURCE_STATIC) DEFAULT_VALUE_FOR_DOUBLE else value.trim().toDouble()

        override fun asBoolean(): Boolean = when {
            source == VALUE_SOURCE_STATIC -> DEFAULT_VALUE_FOR_BOOLEAN
            value.trim().lowercase() in TRUE_VALUES -> true
            value.trim().lowercase() in FALSE_VALUES -> false
            else -> throw IllegalArgumentException("[Value: $value] cannot be interpreted as a boolean.")
        }
    }

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2

        const val DEFAULT_VALUE_FOR_STRING = ""
        const val DEFAULT_VALUE_FOR_LONG = 0L
        const val DEFAULT_VALUE_FOR_DOUBLE = 0.0
        const val DEFAULT_VALUE_FOR_BOOLEAN = false

        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private val FALSE_VALUES = setOf("0", "false", "f", "no", "n", "off", "")

        @Volatile
        private var instance: FirebaseRemoteConfig? = null

        /** The instance of the default app; FirebaseApp.initializeApp must have run. */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            FirebaseApp.getInstance()
            return instance ?: synchronized(this) {
                instance ?: FirebaseRemoteConfig().also { instance = it }
            }
        }
    }
}
