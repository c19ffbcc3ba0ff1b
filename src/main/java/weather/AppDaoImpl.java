/*
 * Carries out AppDao directly on Room's runtime classes, with fixed SQL, positional binding and
 * cursor reading by hand. Write statements are created once in the constructor as
 * SharedSQLiteStatement objects. Each write acquires one, binds it, runs it inside a transaction
 * and, in finally, ends the transaction and releases the statement. Reads take a pooled
 * RoomSQLiteQuery, bind it, query through DBUtil, and close the cursor and release the query in
 * finally. Every public method checks that it is off the main thread before touching the database,
 * and multi-row writes commit all or nothing.
 */
package weather;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class AppDaoImpl implements AppDao {
    private final RoomDatabase database;

    /**
     * Shared by insert and insertAll; its bind order must match the 17 columns listed in
     * createQuery.
     */
    private final EntityInsertionAdapter<ShortcutEntry> insertAdapter;

    /**
     * These statements are compiled on first use and reused; every acquire below is paired with a
     * release in finally, so the cached statement is free for the next call.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    private final SharedSQLiteStatement setFlagsStatement;

    private final SharedSQLiteStatement deleteByIdStatement;

    private final SharedSQLiteStatement deleteFeedItemStatement;

    private final SharedSQLiteStatement deleteAllFeedsStatement;

    private final SharedSQLiteStatement deleteFeedStatement;

    private final SharedSQLiteStatement insertFeedItemStatement;

    public AppDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<ShortcutEntry>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns id 0 into NULL, so SQLite assigns the next id.
                return "INSERT OR ABORT INTO `App` (`icon`,`label`,`normalized_label`,`id`,`package_name`,`class_name`,`user`,`flags`,`icon_color`,`version_code`,`install_date`,`added_to_db_date`,`last_updated_date`,`usage`,`rank`,`store_cat`,`categories`) VALUES (?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ShortcutEntry value) {
                // icon, label, normalized_label, package_name and class_name are NOT NULL: a
                // null there fails the insert.
                if (value.icon() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindBlob(1, value.icon());
                }
                if (value.label() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.label());
                }
                if (value.sortLabel() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.sortLabel());
                }
                // Placeholders are 1-based and follow the column list, so id goes to the 4th, the
                // one inside nullif.
                stmt.bindLong(4, value.id());
                if (value.packageName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.packageName());
                }
                if (value.className() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.className());
                }
                // The user column stores the profile serial number taken from userSerial.
                stmt.bindLong(7, value.userSerial());
                stmt.bindLong(8, value.flags());
                stmt.bindLong(9, value.iconColor());
                stmt.bindLong(10, value.versionCode());
                stmt.bindLong(11, value.installDate());
                stmt.bindLong(12, value.addedToDbDate());
                stmt.bindLong(13, value.lastUpdatedDate());
                stmt.bindLong(14, value.usage());
                stmt.bindLong(15, value.rank());
                stmt.bindLong(16, value.storeCategory());
                stmt.bindLong(17, value.categories());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM App";
            }
        };
        this.setFlagsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE App SET flags = ? WHERE id = ?";
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM App WHERE id = ?";
            }
        };
        this.deleteFeedItemStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM Feed WHERE item_id = ? AND item_type = ?";
            }
        };
        this.deleteAllFeedsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM Feed";
            }
        };
        this.deleteFeedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes a whole feed; setFeed runs it right before writing the feed's items
                // again.
                return "DELETE FROM Feed WHERE id = ?";
            }
        };
        this.insertFeedItemStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // OR REPLACE: an item row clashing on a unique or primary key replaces the old row
                // instead of failing setFeed.
                return "INSERT OR REPLACE INTO Feed (id, type, item_index, item_id, item_type) VALUES (?, ?, ?, ?, ?)";
            }
        };
    }

    @Override
    public List<ShortcutEntry> getAll() {
        // The second argument of acquire is the number of placeholders, here none.
        return queryEntries(RoomSQLiteQuery.acquire("SELECT * FROM App ORDER BY id", 0));
    }

    @Override
    public List<ShortcutEntry> getByPackage(String packageName, long user) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM App WHERE package_name = ? AND user = ? ORDER BY id", 2);
        // package_name = NULL is never true in SQL, so a null package gives an empty list, not an
        // error.
        if (packageName == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, packageName);
        }
        statement.bindLong(2, user);
        return queryEntries(statement);
    }

    private List<ShortcutEntry> queryEntries(RoomSQLiteQuery statement) {
        // Room throws here on the main thread unless the database was built to allow main-thread
        // queries.
        database.assertNotMainThread();
        // false: the cursor is read directly without being copied first; null: no cancellation
        // signal.
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // Indexes are found by name once, before the loop, so SELECT * works whatever the
            // table's column order; a missing column throws IllegalArgumentException.
            final int iconIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon");
            final int labelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "label");
            final int normalizedLabelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "normalized_label");
            final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int packageNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "package_name");
            final int classNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "class_name");
            final int userIndex = CursorUtil.getColumnIndexOrThrow(cursor, "user");
            final int flagsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
            final int iconColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon_color");
            final int versionCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "version_code");
            final int installDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "install_date");
            final int addedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "added_to_db_date");
            final int updatedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "last_updated_date");
            final int usageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "usage");
            final int rankIndex = CursorUtil.getColumnIndexOrThrow(cursor, "rank");
            final int storeCatIndex = CursorUtil.getColumnIndexOrThrow(cursor, "store_cat");
            final int categoriesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "categories");
            // getCount sizes the result list before the loop starts.
            final List<ShortcutEntry> result = new ArrayList<ShortcutEntry>(cursor.getCount());
            while (cursor.moveToNext()) {
                // The arguments follow the ShortcutEntry constructor, not the column order:
                // categories comes before store_cat and usage before rank, each read through its
                // own index.
                result.add(new ShortcutEntry(
                        cursor.getInt(idIndex),
                        cursor.getString(packageNameIndex),
                        cursor.getString(classNameIndex),
                        cursor.getLong(userIndex),
                        cursor.getInt(flagsIndex),
                        cursor.isNull(iconIndex) ? null : cursor.getBlob(iconIndex),
                        cursor.getInt(iconColorIndex),
                        cursor.getLong(versionCodeIndex),
                        cursor.getLong(installDateIndex),
                        cursor.getLong(addedIndex),
                        cursor.getLong(updatedIndex),
                        cursor.getString(labelIndex),
                        cursor.getString(normalizedLabelIndex),
                        cursor.getInt(categoriesIndex),
                        cursor.getInt(storeCatIndex),
                        cursor.getInt(usageIndex),
                        cursor.getInt(rankIndex)));
            }
            return result;
        } finally {
            // Both run even when reading throws; release hands the query back to Room's pool for
            // reuse.
            cursor.close();
            statement.release();
        }
    }

    @Override
    public Integer getMaxId() {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT MAX(id) FROM App", 0);
        database.assertNotMainThread();
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // MAX over an empty table gives one row holding NULL.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
            return null;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public List<Integer> getRecent(long since, int limit) {
        // Example: with limit 5 and eight apps installed at or after since, the five latest
        // install dates come back, newest first; ties keep whatever order SQLite gives.
        final String sql = "SELECT id FROM App WHERE install_date >= ? ORDER BY install_date DESC LIMIT ?";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 2);
        statement.bindLong(1, since);
        // SQLite treats a negative LIMIT as no limit, so a negative value returns every match.
        statement.bindLong(2, limit);
        database.assertNotMainThread();
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            final List<Integer> result = new ArrayList<Integer>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Only id is selected, so column 0 is the id.
                result.add(cursor.getInt(0));
            }
            return result;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public Integer findId(String packageName, String className, long user) {
        // class_name = NULL never matches, so a null class name always gives null here, unlike
        // findIcon's handling of NULL.
        final String sql = "SELECT id FROM App WHERE package_name = ? AND class_name = ? AND user = ?";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 3);
        if (packageName == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, packageName);
        }
        if (className == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, className);
        }
        statement.bindLong(3, user);
        database.assertNotMainThread();
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // The unique index on (package_name, class_name, user) allows at most one row.
            return cursor.moveToFirst() ? cursor.getInt(0) : null;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public boolean isInstalled(String packageName) {
        final String sql = "SELECT EXISTS(SELECT 1 FROM App WHERE package_name = ?)";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        if (packageName == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, packageName);
        }
        database.assertNotMainThread();
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // EXISTS yields one row of 0 or 1, so moveToFirst only guards against an empty cursor.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public byte[] getIcon(int id) {
        // queryBlob gives null both for a missing id and for a row without an icon.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT icon FROM App WHERE id = ?", 1);
        statement.bindLong(1, id);
        return queryBlob(statement);
    }

    @Override
    public byte[] findIcon(String packageName, String className, long user) {
        // A NULL class name matches every activity of the package; the first row wins.
        final String sql = "SELECT icon FROM App WHERE package_name = ? AND (? IS NULL OR class_name = ?) AND user = ? ORDER BY id LIMIT 1";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 4);
        if (packageName == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, packageName);
        }
        if (className == null) {
            // The class name fills two placeholders, the IS NULL test and the comparison, so it is
            // bound twice: both null or both the same string.
            statement.bindNull(2);
            statement.bindNull(3);
        } else {
            statement.bindString(2, className);
            statement.bindString(3, className);
        }
        statement.bindLong(4, user);
        return queryBlob(statement);
    }

    @Override
    public Integer findColor(String packageName, long user) {
        // With several activities in the package, the colour of the row with the lowest id is
        // returned.
        final String sql = "SELECT icon_color FROM App WHERE package_name = ? AND user = ? ORDER BY id LIMIT 1";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 2);
        if (packageName == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, packageName);
        }
        statement.bindLong(2, user);
        database.assertNotMainThread();
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // Null both when no row matches and when the matched row's icon_color is NULL.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
            return null;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public void insertAll(List<ShortcutEntry> entries) {
        database.assertNotMainThread();
        // One transaction covers the whole list. A failing row, such as a duplicate under OR
        // ABORT, throws before setTransactionSuccessful, so endTransaction rolls back every row
        // inserted before it.
        database.beginTransaction();
        try {
            insertAdapter.insert(entries);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long insert(ShortcutEntry entry) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // insertAndReturnId yields the new row's rowid; returning inside try still commits, as
            // finally ends a transaction already marked successful.
            final long id = insertAdapter.insertAndReturnId(entry);
            database.setTransactionSuccessful();
            return id;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void setFlags(int id, int flags) {
        database.assertNotMainThread();
        // The statement is acquired and bound before the transaction begins; finally both ends the
        // transaction and releases the statement, even when the update throws.
        final SupportSQLiteStatement stmt = setFlagsStatement.acquire();
        // Binding follows the SQL: flags is placeholder 1 and id placeholder 2.
        stmt.bindLong(1, flags);
        stmt.bindLong(2, id);
        database.beginTransaction();
        try {
            // An id with no row updates nothing and raises no error.
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            setFlagsStatement.release(stmt);
        }
    }

    @Override
    public void deleteById(int id) {
        database.assertNotMainThread();
        final SupportSQLiteStatement stmt = deleteByIdStatement.acquire();
        stmt.bindLong(1, id);
        database.beginTransaction();
        try {
            // Deleting an id that has no row changes nothing and does not throw.
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteByIdStatement.release(stmt);
        }
    }

    @Override
    public void deleteAll() {
        // Runs DELETE FROM App without a WHERE clause, removing every row in one statement.
        execute(deleteAllStatement);
    }

    @Override
    public List<ItemOperation> getFeed(int feedId) {
        // Ordering by item_index, the position setFeed wrote, gives back the list in the order it
        // was saved.
        final String sql = "SELECT item_id, item_type FROM Feed WHERE id = ? ORDER BY item_index";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        statement.bindLong(1, feedId);
        database.assertNotMainThread();
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            final List<ItemOperation> result = new ArrayList<ItemOperation>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Column 0 is item_id and column 1 item_type, as in the SELECT list.
                result.add(new ItemOperation(cursor.getInt(0), cursor.getInt(1)));
            }
            return result;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public void setFeed(int feedId, List<ItemOperation> items) {
        database.assertNotMainThread();
        final SupportSQLiteStatement delete = deleteFeedStatement.acquire();
        final SupportSQLiteStatement insert = insertFeedItemStatement.acquire();
        // The delete and all inserts share one transaction, so a failure midway leaves the old
        // feed in place rather than a half-written one.
        database.beginTransaction();
        try {
            delete.bindLong(1, feedId);
            delete.executeUpdateDelete();
            // Example: feed 7 with items [a, b] becomes rows (7, 0, 0, a's id, a's type) and (7,
            // 0, 1, b's id, b's type); an empty list only clears the feed.
            for (int i = 0; i < items.size(); i++) {
                final ItemOperation item = items.get(i);
                // Every placeholder is rebound on each pass, so nothing carries over from the
                // previous item in the reused statement.
                insert.bindLong(1, feedId);
                // The type column is always written as 0 here.
                insert.bindLong(2, 0);
                insert.bindLong(3, i);
                insert.bindLong(4, item.getId());
                insert.bindLong(5, item.getType());
                insert.executeInsert();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteFeedStatement.release(delete);
            insertFeedItemStatement.release(insert);
        }
    }

    @Override
    public void deleteFeedItem(int itemId, int itemType) {
        database.assertNotMainThread();
        final SupportSQLiteStatement stmt = deleteFeedItemStatement.acquire();
        // Matches on id and type together, so an item of another type with the same id stays in
        // its feeds.
        stmt.bindLong(1, itemId);
        stmt.bindLong(2, itemType);
        database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteFeedItemStatement.release(stmt);
        }
    }

    @Override
    public void deleteAllFeeds() {
        execute(deleteAllFeedsStatement);
    }

    /**
     * Common path for writes without arguments: acquire, run inside a transaction, then end it and
     * release the statement in finally.
     */
    private void execute(SharedSQLiteStatement shared) {
        database.assertNotMainThread();
        final SupportSQLiteStatement stmt = shared.acquire();
        database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            shared.release(stmt);
        }
    }

    /**
     * Reads column 0 of the first row only; any further rows are ignored.
     */
    private byte[] queryBlob(RoomSQLiteQuery statement) {
        database.assertNotMainThread();
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getBlob(0);
            }
            return null;
        } finally {
            cursor.close();
            statement.release();
        }
    }
}
