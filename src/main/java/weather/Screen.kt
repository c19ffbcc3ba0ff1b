/*
 * Six keys, each used by one of the screen state classes.
 */
package weather

/**
 * The states the home screen can be in. Each screen state ([BaseScreenState]) is keyed by one.
 */
enum class Screen {
    INITIAL,
    HOME,
    FAB,
    FAB_ACTION,
    DOCK,
    PANEL
}
