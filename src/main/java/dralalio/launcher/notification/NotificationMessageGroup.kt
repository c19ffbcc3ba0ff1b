/*
 * Collects messages under one title and sender, and builds an avatar for that sender. The sender
 * is taken from the first message only; later messages are appended without changing it.
 * createAvatar needs a Context and a background colour.
 */
package dralalio.launcher.notification

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.app.Person
import dralalio.launcher.R
import weather.ColorUtil
import weather.TextDrawable
import weather.TextUtil

class NotificationMessageGroup(private val title: CharSequence?, message: MessageStyle) {
  @get:JvmName("sender") val sender: Person? = message.getSender()
  @get:JvmName("messageList") val messages = ArrayList<MessageStyle>(6)

  init {
    messages.add(message)
  }

  fun addMessage(message: MessageStyle) {
    messages.add(message)
  }

  fun getSender(): Person? {
    return sender
  }

  fun createAvatar(context: Context, backgroundColor: Int): Drawable? {
    if (sender == null) return null

    // Prefers the sender's own icon. If it is missing or fails to load, the avatar is drawn from
    // the name's initials. Null is returned when the name is null or empty.
    sender.icon?.loadDrawable(context)?.let {
      return it
    }

    var name: CharSequence? = sender.name?.takeIf { it.isNotEmpty() }
    return name?.let {
      TextDrawable(context, TextUtil.initials(name), ColorUtil.getColor(context, R.color.on_background_dark), backgroundColor)
    }
  }

  fun getMessages(): List<MessageStyle> {
    return messages
  }

  override fun toString() = "AAL53xy6dtM9dEEU(JgLz=$title, PgLkyBiv=$sender, IAL53xy6duc=$messages)"

  companion object
}
