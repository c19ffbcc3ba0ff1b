/*
 * Declares the reads and writes over the App and Feed tables. Reads come back in a fixed order: by
 * id, by newest install date or by feed position. Single-value lookups answer null for a missing
 * row. An insert with id 0 asks for a fresh id, and the id insert returns is the one to keep for
 * the row.
 */
package weather;

import java.util.List;

/**
 * Access to the App table (one row per launcher activity and user) and to the Feed table, which
 * places items in ordered lists. Every method runs on the calling thread and must not be called on
 * the main thread.
 */
public interface AppDao {

    /** All app rows, by id. */
    List<ShortcutEntry> getAll();

    /** The highest app id, or null while the table is empty. */
    Integer getMaxId();

    /** Ids of at most {@code limit} apps installed at or after {@code since}, newest first. */
    List<Integer> getRecent(long since, int limit);

    /** The rows of the package's activities for the user. */
    List<ShortcutEntry> getByPackage(String packageName, long user);

    /** The id of the activity's row for the user, or null when it has none. */
    Integer findId(String packageName, String className, long user);

    /** Whether any activity of the package has a row. */
    boolean isInstalled(String packageName);

    /** The cached icon of the app with this id, or null when there is none. */
    byte[] getIcon(int id);

    /**
     * The cached icon of the package's activity for the user; with a null class name any activity
     * of the package matches.
     */
    byte[] findIcon(String packageName, String className, long user);

    /** The icon colour stored for the package and user, or null when it has no row. */
    Integer findColor(String packageName, long user);

    /** Inserts the rows; a row with id 0 gets a new id. */
    void insertAll(List<ShortcutEntry> entries);

    /** Inserts the row and returns its id; a row with id 0 gets a new id. */
    long insert(ShortcutEntry entry);

    /**
     * Overwrites the row's whole flags value; callers set or clear bits themselves before calling.
     */
    void setFlags(int id, int flags);

    void deleteById(int id);

    /**
     * Empties the App table; deleteAllFeeds is the matching call for the Feed table.
     */
    void deleteAll();

    /** The items placed in the feed with this id, in their order. */
    List<ItemOperation> getFeed(int feedId);

    /** Replaces the items of the feed with this id by {@code items}, in their order. */
    void setFeed(int feedId, List<ItemOperation> items);

    /** Removes the item from every feed. */
    void deleteFeedItem(int itemId, int itemType);

    /**
     * Empties the Feed table, every feed at once.
     */
    void deleteAllFeeds();
}
