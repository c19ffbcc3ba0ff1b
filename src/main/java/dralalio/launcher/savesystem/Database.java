/*
 * Declares the launcher's Room database and the DAO getters through which the app reads and writes
 * its tables. clearAllTables is replaced by a single pass over the tables named in TABLES. The
 * pass deletes every row inside one transaction, then checkpoints the log and vacuums the file.
 */
package dralalio.launcher.savesystem;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import weather.AppDao;
import weather.CustomIconDataDao;
import weather.UsageDao;

import dralalio.launcher.icon.IconUploadHandler;
import dralalio.launcher.purchase.PurchaseDao;
import dralalio.launcher.shortcut.ShortcutDao;
import dralalio.launcher.stream.PostDao;
import dralalio.launcher.widget.WidgetDao;

/**
 * The launcher's Room database, schema version 47. Room finds the implementation,
 * {@link Database_Impl}, by name; {@link SaveSystemDatabase} builds it. Each getter returns the
 * one DAO of its table group, created on first use.
 */
public abstract class Database extends RoomDatabase {

    /** The tables of this schema, in the order createAllTables creates them. */
    private static final String[] TABLES = {
            "App", "Feed", "ContextualProfile", "Oc", "Shortcut", "Widget", "CustomIcon",
            "Purchase", "Post", "VoteOption"
    };

    /** App rows and the Feed placements that point at items. */
    public abstract AppDao getAppDao();

    /** Usage counts, open events (Oc) and contextual profiles. */
    public abstract UsageDao getUsageDao();

    public abstract ShortcutDao getShortcutDao();

    public abstract WidgetDao getWidgetDao();

    /** Custom icons that are waiting to be uploaded. */
    public abstract IconUploadHandler getIconDao();

    /** Custom icon images per item and icon pack. */
    public abstract CustomIconDataDao getCustomIconDao();

    /** Stream posts and their vote options. */
    public abstract PostDao getPostDao();

    public abstract PurchaseDao getPurchaseDao();

    /**
     * Deletes every row of every table in one transaction. Foreign keys are deferred so that the
     * order of the deletes does not matter; afterwards the file is checkpointed and, outside a
     * transaction, vacuumed.
     */
    @Override
    public void clearAllTables() {
        // Room's check throws when this is called on the main thread, since the deletes,
        // checkpoint and VACUUM all block.
        assertNotMainThread();
        final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            // Each name in TABLES is quoted in backticks and emptied in turn; a table not in the
            // array keeps its rows.
            for (String table : TABLES) {
                db.execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            // Ending runs on failure too; if a delete throws, setTransactionSuccessful was never
            // reached, so every delete is rolled back.
            endTransaction();
            // Only the side effect of the checkpoint is wanted, so its cursor is closed at once.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller still
            // holds one open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }
}
