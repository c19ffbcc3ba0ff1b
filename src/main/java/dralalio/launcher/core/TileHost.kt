package dralalio.launcher.core

/** The component as the host of the home list's tiles (rows). */
typealias TileHost = LauncherImpl
