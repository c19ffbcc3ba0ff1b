package weather

/** How far [SettingsStore.AppRestarter.restart] goes to apply a change. */
enum class RestartMode {
    /** Recreates the home activity, so its views are built again. */
    RECREATE_HOME_ACTIVITY,

    /** Restarts the whole app process. */
    RESTART_APP
}
