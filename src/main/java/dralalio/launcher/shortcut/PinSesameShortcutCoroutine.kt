package dralalio.launcher.shortcut

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import weather.AppSource
import weather.Logger

suspend fun ShortcutManager.pinSesameShortcut(
  shortcut: SesameShortcut,
  appSource: AppSource?,
  action: ShortcutAction,
) {

  withContext(Dispatchers.IO) {
    val dao = launcher.database.shortcutDao
    val pinResultSink = PinResultSink(launcher)
    val mapper = ShortcutMapper(launcher)

    try {
      val pinnedShortcut =
        mapper.fromShortcut(
          shortcut, appSource, action,
        )
      mapper.setPinned(
        pinnedShortcut,
        true
      )
      dao.insert(pinnedShortcut)

      // Runs after insert so the lookup by packageName and timeStamp can find the new row; a null
      // result throws and is only logged.
      pinnedShortcut.id = dao.findIdByPackageAndTimeStamp(
        pinnedShortcut.packageName,
        pinnedShortcut.timeStamp,
      ) ?: throw IllegalStateException("id is null")

      val item = ShortcutInfoItem(
        launcher, pinnedShortcut
      )
      pinResultSink.add(item)
    } catch (e: Exception) {
      Logger.logError(e)
    }

    // Returned even when pinning fails, so finish() always runs once the IO block ends.
    pinResultSink
  }.finish()
}
