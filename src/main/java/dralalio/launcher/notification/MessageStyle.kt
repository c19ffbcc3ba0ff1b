/*
 * Holds one message from a messaging-style notification: its text, timestamp, optional sender and
 * optional image. Messages come from fromParcelables, which converts each Bundle in a parcelable
 * array and drops entries that are not bundles, lack the text or time keys, or fail a cast. The
 * sender is read as a platform Person or as a plain name depending on personSenderSupported, and
 * an image is attached only when FeatureFlags allows it.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.Person
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import dralalio.launcher.util.personSenderSupported
import dralalio.launcher.util.FeatureFlags
import java.io.IOException

/**
 * The JvmName annotations rename the generated getters so they do not clash with the explicit
 * getText and getSender methods.
 */
class MessageStyle(@get:JvmName("text") val text: CharSequence?, private val timestamp: Long, @get:JvmName("sender") val sender: androidx.core.app.Person?) {
    private var mimeType: String? = null
    private var imageUri: Uri? = null

    /**
     * Returns this so the call can be chained after construction; a null argument leaves hasImage
     * false.
     */
    fun setImage(mimeType: String?, uri: Uri?): MessageStyle {
        this.mimeType = mimeType
        this.imageUri = uri

        return this
    }

    /**
     * Returns null when no uri is set, and also when loading fails with an I/O or security error,
     * after printing the stack trace.
     */
    fun loadImage(context: Context): Drawable? {
        return try {
            imageUri?.let {
                IconLoader.loadDrawable(it, context.applicationContext)
            }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            null
        } catch (securityException: SecurityException) {
            securityException.printStackTrace()
            null
        }
    }

    fun getSenderName(): CharSequence? {
        if (sender == null) {
            return null
        }

        // Falls back to the sender's uri when the name is null.
        return if (sender.name == null) {
            sender.uri
        } else {
            sender.name
        }
    }

    fun getText(): CharSequence? {
        return text
    }

    fun getSender(): androidx.core.app.Person? {
        return sender
    }

    override fun toString(): String {
        return "AAL53xy6dtcgdkQFfw(OQLy2A=$text, OQ7nyQ6pcvk/=$timestamp, PgLkyBiv=$sender)"
    }

    /** The sender's name, as [getSenderName]. */
    @get:JvmName("senderNameOrNull")
    val senderName: CharSequence?
        get() = getSenderName()

    /** Whether an image is attached, as [hasImage]. */
    val hasImage: Boolean
        get() = hasImage()

    fun hasImage(): Boolean {
        // Needs both a uri and a MIME type starting with image/: image/png with a uri gives true,
        // while a null type or text/plain gives false.
        return imageUri != null && mimeType?.startsWith("image/") == true
    }

    companion object {
        private fun fromBundle(bundle: Bundle): MessageStyle? {
            try {
                // Without both the text and time keys no message is built.
                if (bundle.containsKey("text") && bundle.containsKey("time")) {
                    val sender = if (personSenderSupported) {
                        (bundle.getParcelable<Person>("sender_person"))?.let {
                            androidx.core.app.Person.fromAndroidPerson(it)
                        }
                    } else {
                        (bundle.getCharSequence("sender"))?.let {
                            val builder = androidx.core.app.Person.Builder()
                            builder.setName(it)
                            builder.build()
                        }
                    }

                    val message = MessageStyle(bundle.getCharSequence("text"), bundle.getLong("time"), sender)

                    if (FeatureFlags.supportsImages() && bundle.containsKey("type") && bundle.containsKey("uri")) {
                        message.setImage(bundle.getString("type"), bundle.getParcelable<Uri>("uri"))
                    }

                    return message
                }

                return null
            } catch (castFailure: ClassCastException) {
                return null
            }
        }

        fun fromParcelables(bundles: Array<Parcelable>): List<MessageStyle> {
            val list = ArrayList<MessageStyle>(bundles.size)

            for (i in bundles.indices) {
                // Non-Bundle entries are skipped, so the result can be shorter than the input, but
                // order is kept.
                if (bundles[i] is Bundle) {
                    val message = fromBundle(bundles[i] as Bundle)
                    if (message != null) {
                        list.add(message)
                    }
                }
            }

            return list
        }
    }
}
