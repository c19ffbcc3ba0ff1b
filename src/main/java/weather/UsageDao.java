package weather;

/**
 * Usage statistics kept with the apps. Must not be called on the main thread.
 */
public interface UsageDao {

    /**
     * When the launcher first filled its app table: the earliest time an app row was added, or 0
     * while there are no apps.
     */
    long getInstallTime();
}
