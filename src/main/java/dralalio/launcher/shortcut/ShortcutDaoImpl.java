/*
 * Stores and reads launcher shortcut rows in the SQLite table Shortcut through Room, implementing
 * ShortcutDao with fixed SQL and column-by-column binding. Writes go through two insert adapters,
 * one update adapter and three shared statements; every write method opens a transaction on the
 * shared RoomDatabase, marks it successful only after the work finishes, and ends it in a finally
 * block. Reads borrow a pooled RoomSQLiteQuery, run it through DBUtil.query and map the cursor
 * into ShortcutEntity, LauncherShortcut, Integer ids or an int array, closing the cursor and
 * releasing the query in finally. Every DAO method except replaceShortcuts first asserts it is off
 * the main thread. Writers depend on the position of all 23 columns, while readers look columns up
 * by name.
 */
package dralalio.launcher.shortcut;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import weather.UsageResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Its only state is the database plus the adapters and statements built once in the constructor;
 * read methods hand their pooled query back, and the delete-by-id, delete-all and usage writers
 * hand their shared statement back, in finally blocks, so a failing call still returns them to
 * Room for the next caller.
 */
public final class ShortcutDaoImpl implements ShortcutDao {
    /**
     * Every query, compiled statement and transaction in this class runs on this database, so the
     * transactions opened here nest with any transaction already open on the same thread.
     */
    private final androidx.room.RoomDatabase database;

    /**
     * Rewrites a whole row matched by id; used by update and updateAll.
     */
    private final androidx.room.EntityDeletionOrUpdateAdapter<ShortcutEntity> updateAdapter;

    /**
     * INSERT OR REPLACE adapter, used only by insertOrReplace: a row that clashes with the new one
     * is removed and the new one stored in its place.
     */
    private final androidx.room.EntityInsertionAdapter<ShortcutEntity> insertOrReplaceAdapter;

    /**
     * INSERT OR ABORT adapter used by insert and insertAll: a constraint clash makes the insert
     * throw instead of overwriting anything.
     */
    private final androidx.room.EntityInsertionAdapter<ShortcutEntity> insertAdapter;

    /**
     * Reused statement that changes only the usage column of rows matched by id; the other columns
     * are neither bound nor rewritten.
     */
    private final androidx.room.SharedSQLiteStatement updateUsageStatement;

    /**
     * Reused statement that removes every row of the table.
     */
    private final androidx.room.SharedSQLiteStatement deleteAllStatement;

    /**
     * Reused statement that removes the rows whose id equals its one parameter.
     */
    private final androidx.room.SharedSQLiteStatement deleteByIdStatement;

    /**
     * Builds each adapter and statement once against the given database. Creating them runs no
     * SQL; each method below borrows them instead of building its own, so the SQL text returned by
     * each createQuery defines what that method does to the table.
     */
    public ShortcutDaoImpl(androidx.room.RoomDatabase __db) {
        this.database = __db;

        this.insertOrReplaceAdapter = new EntityInsertionAdapter<ShortcutEntity>(__db) {
            @Override
            public String createQuery() {
                // The third value is wrapped in nullif(?, 0): an id of 0 is written as NULL, so
                // when id is the table's integer primary key SQLite picks a new key, while any
                // other id such as 12 is written as 12 and, under OR REPLACE, replaces an existing
                // row 12.
                return "INSERT OR REPLACE INTO `" + "Shortcut" + "` (`" + "icon" + "`,`" + "icon_color" + "`,`" + "id" + "`,`" + "package_name" + "`,`" + "class_name" + "`,`" + "user" + "`,`" + "shortcut_id" + "`,`" + "launch_intents" + "`,`" + "categories" + "`,`" + "label" + "`,`" + "original_label" + "`,`" + "normalized_label" + "`,`" + "flags" + "`,`" + "original_icon" + "`,`" + "original_icon_color" + "`,`" + "time_stamp" + "`,`" + "type" + "`,`" + "fallback_app_id" + "`,`" + "app_id" + "`,`" + "usage" + "`,`" + "icon_res" + "`,`" + "long_label" + "`,`" + "rank" + "`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Binding is by position only: index n fills the nth column named in the query, so
            // move a getter only together with its column.
            @Override
            public void bind(SupportSQLiteStatement stmt, ShortcutEntity value) {
                // Nullable blob and string columns bind NULL explicitly: a shared statement keeps
                // its bindings between executions, so skipping a slot would leave the previous
                // entity's value in it, and the platform bindBlob and bindString reject null.
                if (value.getIconBytes() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindBlob(1, value.getIconBytes());
                }
                // Primitive columns always go through bindLong; int getters widen to long, so a
                // color such as -1 is stored as the integer -1 and reads back as -1 through
                // getInt.
                stmt.bindLong(2, value.getIconColor());
                // Slot 3 is the id inside nullif, so an entity whose id is 0 is inserted with NULL
                // there and any other id is stored as given.
                stmt.bindLong(3, value.getId());
                if (value.getPackageName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPackageName());
                }
                if (value.getClassName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getClassName());
                }
                // user is written as a long and every reader takes it back with getLong, so values
                // outside int range survive the round trip.
                stmt.bindLong(6, value.getUser());
                if (value.getShortcutId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getShortcutId());
                }
                if (value.getLaunchIntents() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getLaunchIntents());
                }
                if (value.getCategories() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getCategories());
                }
                if (value.getLabel() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getLabel());
                }
                if (value.getOriginalLabel() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getOriginalLabel());
                }
                if (value.getNormalizedLabel() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getNormalizedLabel());
                }
                // flags is stored as one integer; the list queries test it with the masks 2 and
                // 16, so the bits written here decide whether a row appears in getPinned or
                // getUnpinnedShortcuts and where it sorts in the rank-ordered lists.
                stmt.bindLong(13, value.getFlags());
                if (value.getOriginalIcon() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindBlob(14, value.getOriginalIcon());
                }
                stmt.bindLong(15, value.getOriginalIconColor());
                // time_stamp is the value findIdByTimeStamp and findIdByPackageAndTimeStamp search
                // on, bound at full long width.
                stmt.bindLong(16, value.getTimeStamp());
                stmt.bindLong(17, value.getType());
                stmt.bindLong(18, value.getFallbackAppId());
                stmt.bindLong(19, value.getAppId());
                // usage is written here as part of the full row; updateUsage changes the same
                // column alone without touching the others.
                stmt.bindLong(20, value.getUsage());
                if (value.getIconRes() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.getIconRes());
                }
                if (value.getLongLabel() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.getLongLabel());
                }
                // rank fills the last of the 23 placeholders; the sorted list queries order by it
                // descending after the flag bit 16 test.
                stmt.bindLong(23, value.getRank());
            }
        };

        // Second insert adapter with the same column list and binding as insertOrReplaceAdapter;
        // only the conflict clause differs, so a column change has to be made in both createQuery
        // strings and both bind methods.
        this.insertAdapter = new EntityInsertionAdapter<ShortcutEntity>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a unique or primary-key clash throw and undo this statement;
                // insert and insertAll then end their transaction without marking it successful.
                // The nullif on id behaves as in insertOrReplaceAdapter.
                return "INSERT OR ABORT INTO `" + "Shortcut" + "` (`" + "icon" + "`,`" + "icon_color" + "`,`" + "id" + "`,`" + "package_name" + "`,`" + "class_name" + "`,`" + "user" + "`,`" + "shortcut_id" + "`,`" + "launch_intents" + "`,`" + "categories" + "`,`" + "label" + "`,`" + "original_label" + "`,`" + "normalized_label" + "`,`" + "flags" + "`,`" + "original_icon" + "`,`" + "original_icon_color" + "`,`" + "time_stamp" + "`,`" + "type" + "`,`" + "fallback_app_id" + "`,`" + "app_id" + "`,`" + "usage" + "`,`" + "icon_res" + "`,`" + "long_label" + "`,`" + "rank" + "`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Fills the same 23 slots in the same order as the bind of insertOrReplaceAdapter, so
            // both adapters store identical rows for the same entity.
            @Override
            public void bind(SupportSQLiteStatement stmt, ShortcutEntity value) {
                if (value.getIconBytes() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindBlob(1, value.getIconBytes());
                }
                stmt.bindLong(2, value.getIconColor());
                stmt.bindLong(3, value.getId());
                if (value.getPackageName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPackageName());
                }
                if (value.getClassName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getClassName());
                }
                stmt.bindLong(6, value.getUser());
                if (value.getShortcutId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getShortcutId());
                }
                if (value.getLaunchIntents() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getLaunchIntents());
                }
                if (value.getCategories() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getCategories());
                }
                if (value.getLabel() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getLabel());
                }
                if (value.getOriginalLabel() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getOriginalLabel());
                }
                if (value.getNormalizedLabel() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getNormalizedLabel());
                }
                stmt.bindLong(13, value.getFlags());
                if (value.getOriginalIcon() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindBlob(14, value.getOriginalIcon());
                }
                stmt.bindLong(15, value.getOriginalIconColor());
                stmt.bindLong(16, value.getTimeStamp());
                stmt.bindLong(17, value.getType());
                stmt.bindLong(18, value.getFallbackAppId());
                stmt.bindLong(19, value.getAppId());
                stmt.bindLong(20, value.getUsage());
                if (value.getIconRes() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.getIconRes());
                }
                if (value.getLongLabel() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.getLongLabel());
                }
                stmt.bindLong(23, value.getRank());
            }
        };

        // Update adapter keyed on id: handle and handleMultiple call bind for each entity and
        // execute this statement, which takes 24 values, the 23 columns followed by the id for the
        // WHERE clause.
        this.updateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<ShortcutEntity>(__db) {
            @Override
            public String createQuery() {
                // Every column is rewritten, id included, and id is not passed through nullif
                // here. An entity whose id matches no row updates nothing and raises no error; OR
                // ABORT throws only when the new values clash with another row's constraint.
                return "UPDATE OR ABORT `" + "Shortcut" + "` SET `" + "icon" + "` = ?,`" + "icon_color" + "` = ?,`" + "id" + "` = ?,`" + "package_name" + "` = ?,`" + "class_name" + "` = ?,`" + "user" + "` = ?,`" + "shortcut_id" + "` = ?,`" + "launch_intents" + "` = ?,`" + "categories" + "` = ?,`" + "label" + "` = ?,`" + "original_label" + "` = ?,`" + "normalized_label" + "` = ?,`" + "flags" + "` = ?,`" + "original_icon" + "` = ?,`" + "original_icon_color" + "` = ?,`" + "time_stamp" + "` = ?,`" + "type" + "` = ?,`" + "fallback_app_id" + "` = ?,`" + "app_id" + "` = ?,`" + "usage" + "` = ?,`" + "icon_res" + "` = ?,`" + "long_label" + "` = ?,`" + "rank" + "` = ? WHERE `" + "id" + "` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ShortcutEntity value) {
                if (value.getIconBytes() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindBlob(1, value.getIconBytes());
                }
                stmt.bindLong(2, value.getIconColor());
                // Slot 3 sets id to getId(), the same value later bound for the WHERE clause, so
                // the row keeps its key; an update never moves a row to another id.
                stmt.bindLong(3, value.getId());
                if (value.getPackageName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPackageName());
                }
                if (value.getClassName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getClassName());
                }
                stmt.bindLong(6, value.getUser());
                if (value.getShortcutId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getShortcutId());
                }
                if (value.getLaunchIntents() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getLaunchIntents());
                }
                if (value.getCategories() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getCategories());
                }
                if (value.getLabel() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getLabel());
                }
                if (value.getOriginalLabel() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getOriginalLabel());
                }
                if (value.getNormalizedLabel() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getNormalizedLabel());
                }
                stmt.bindLong(13, value.getFlags());
                if (value.getOriginalIcon() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindBlob(14, value.getOriginalIcon());
                }
                stmt.bindLong(15, value.getOriginalIconColor());
                stmt.bindLong(16, value.getTimeStamp());
                stmt.bindLong(17, value.getType());
                stmt.bindLong(18, value.getFallbackAppId());
                stmt.bindLong(19, value.getAppId());
                stmt.bindLong(20, value.getUsage());
                if (value.getIconRes() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.getIconRes());
                }
                if (value.getLongLabel() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.getLongLabel());
                }
                stmt.bindLong(23, value.getRank());
                // Parameter of the WHERE `id` = ? clause
                stmt.bindLong(24, value.getId());
            }
        };

        // Partial update used by updateUsage; it binds two values instead of the 24 the update
        // adapter needs.
        this.updateUsageStatement = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Parameter 1 is the new usage and parameter 2 the row id, the order updateUsage
                // binds them in.
                final String _query = "UPDATE Shortcut SET usage = (?) WHERE id = (?)";
                return _query;
            }
        };

        // Built like the other statements but never kept
        new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Shortcut SET normalized_label = ? WHERE id = ?";
                return _query;
            }
        };

        // No WHERE clause, so executing it removes the whole table's rows in one statement.
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Shortcut";
                return _query;
            }
        };

        // An id that no row has deletes nothing and raises no error.
        this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Shortcut WHERE id = ?";
                return _query;
            }
        };
    }

    /**
     * Returns the id of one row whose time_stamp equals the argument, or null when none does.
     * LIMIT 1 stops after the first hit; with no ORDER BY, which of several rows with equal time
     * stamps is returned is up to SQLite.
     */
    @Override
    public Integer findIdByTimeStamp(final long timeStamp) {
        final String _sql = "SELECT id FROM Shortcut WHERE time_stamp = (?) LIMIT 1";
        // Borrows a pooled query object with one argument slot; the finally block releases it so
        // Room can hand it out again.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, timeStamp);
        // Room's check throws when called on the main thread unless the database was built to
        // allow main-thread queries, so callers run this on a worker thread.
        this.database.assertNotMainThread();
        // Runs the query without copying the cursor and with no cancellation signal; the cursor
        // stays open until the finally block.
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final Integer _result;
            // moveToFirst returns false on an empty result, which gives a null return.
            if(_cursor.moveToFirst()) {
                final Integer _tmp;
                // A NULL id is passed on as null rather than read through getInt, so a NULL id and
                // a missing row look the same to the caller.
                if(_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closing and releasing run whether the read returns or throws, so an exception from
            // the cursor does not leave the pooled query checked out.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same shape as findIdByTimeStamp but also matches package_name; the SQL has no LIMIT, so
     * several rows may match and only the first one read is returned.
     */
    @Override
    public Integer findIdByPackageAndTimeStamp(String packageName, long timeStamp) {
        final String _sql = "SELECT id FROM Shortcut WHERE package_name = (?) AND time_stamp = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // A null packageName binds SQL NULL, and package_name = NULL is never true in SQL, so a
        // null package finds no row and the method returns null.
        if(packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, timeStamp);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final Integer _result;
            // Only the first row is read; any further matches stay in the cursor and are dropped
            // when it closes.
            if(_cursor.moveToFirst()) {
                final Integer _tmp;
                if(_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up a type 0 row by package, shortcut id and user and maps every column into a
     * ShortcutEntity. Returns null when nothing matches; with several matches, the first row
     * returned wins.
     */
    @Override
    public ShortcutEntity findByTypeAndShortcutId(String packageName, String shortcutId,
                                                 long user) {
        // type == 0 is SQLite's other spelling of =. All three parameters must match, and as in
        // the other lookups a null packageName or shortcutId matches no row.
        final String _sql = "SELECT * FROM Shortcut WHERE type == 0 AND package_name = (?) AND shortcut_id = (?) AND user = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if(packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        if(shortcutId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, shortcutId);
        }
        _argIndex = 3;
        // user is compared at full long width, the same way bind writes it.
        _statement.bindLong(_argIndex, user);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Indexes are looked up by name once, before any row is read, so the column order of
            // SELECT * does not matter; a column missing from the cursor makes
            // getColumnIndexOrThrow throw IllegalArgumentException. The column icon is the one
            // later stored with setIconBytes.
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final ShortcutEntity _result;
            // Only the first row is mapped; the cursor is never advanced past it.
            if (_cursor.moveToFirst()) {
                // Constructor arguments follow the table's column order from id to rank. Each local
                // is named after the column it reads.
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpClassName;
                _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
                final long _tmpUser;
                _tmpUser = _cursor.getLong(_cursorIndexOfUser);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                // The constructor takes 21 values; icon and icon_color are not among them and are
                // applied through setters right after, so all 23 columns reach the entity.
                _result = new ShortcutEntity(_tmpId,_tmpPackageName,_tmpClassName,_tmpUser,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpTimeStamp,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                // getBlob returns null for a NULL column, and setIconBytes receives that null as
                // is, just as the constructor does for original_icon.
                final byte[] _tmpIconBytes;
                _tmpIconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
                _result.setIconBytes(_tmpIconBytes);
                final int _tmpIconColor;
                _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
                _result.setIconColor(_tmpIconColor);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Opens a transaction, inserts, marks success and ends the transaction in finally. If
     * insertAdapter throws, for example on a clash under OR ABORT, the success mark is skipped and
     * endTransaction rolls the insert back before the exception leaves the method.
     */
    @Override
    public void insert(final ShortcutEntity shortcut) {
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            // The adapter binds the entity onto its shared statement and executes it; the new
            // row's id is not returned, so a caller that needs it has to read it back, for example
            // through findIdByTimeStamp.
            insertAdapter.insert(shortcut);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * All entities share one transaction, so one failure undoes the whole batch: with three
     * entities where the second clashes, the first is rolled back too and none stays stored. An
     * empty list opens and commits a transaction that changes nothing.
     */
    @Override
    public void insertAll(final List<ShortcutEntity> shortcuts) {
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            insertAdapter.insert(shortcuts);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Rewrites one row by id inside its own transaction; an entity whose id has no row changes
     * nothing and raises nothing.
     */
    @Override
    public void update(final ShortcutEntity shortcut) {
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            // handle binds the 24 values and runs the UPDATE; the count of changed rows it returns
            // is discarded.
            updateAdapter.handle(shortcut);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Updates each entity in turn inside one transaction; if one of them throws, the updates
     * already made for earlier entities are rolled back with it.
     */
    @Override
    public void updateAll(final List<ShortcutEntity> shortcuts) {
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            updateAdapter.handleMultiple(shortcuts);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Stores the entity and replaces any row it clashes with. An id of 0 becomes NULL through
     * nullif, so such an entity never replaces a row by matching id 0.
     */
    @Override
    public void insertOrReplace(final ShortcutEntity shortcut) {
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            insertOrReplaceAdapter.insert(shortcut);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Binds the id before opening the transaction, executes, then in finally ends the transaction
     * before handing the statement back, so the statement is returned even when the delete throws.
     */
    @Override
    public void deleteById(final int id) {
        this.database.assertNotMainThread();
        // acquire hands out the shared compiled statement and must be paired with release; while
        // it is checked out, other callers of acquire get a newly compiled statement instead of
        // this one.
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        this.database.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows removed, which is ignored, so
            // deleting an id that is not present is silent.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteByIdStatement.release(_stmt);
        }
    }

    /**
     * Clears the table in one statement inside a transaction; nothing is read first, and the count
     * of removed rows is not returned.
     */
    @Override
    public void deleteAll() {
        this.database.assertNotMainThread();
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    /**
     * Collects the ids of all rows for one package and user into a plain int array in the order
     * SQLite returns them. No match gives an empty array, and a null packageName always does,
     * because package_name = NULL is never true.
     */
    @Override
    public int[] getIdsByPackageAndUser(final String packageName, final long user) {
        final String _sql = "SELECT id FROM Shortcut WHERE package_name = (?) AND user = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, user);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // getCount sizes the array exactly, so idsIndex ends equal to its length: with 4
            // matching rows the loop fills ids[0] to ids[3] and the array needs no trimming.
            final int[] ids = new int[_cursor.getCount()];
            int idsIndex = 0;
            while (_cursor.moveToNext()) {
                int _item;
                _item = _cursor.getInt(0);
                ids[idsIndex] = _item;
                idsIndex++;
            }
            return ids;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the full row for one id, mapped the same way as in findByTypeAndShortcutId, or null
     * when no row has that id.
     */
    @Override
    public ShortcutEntity getById(final int id) {
        final String _sql = "SELECT * FROM Shortcut WHERE id = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final ShortcutEntity result;
            // An empty cursor sets result to null, so callers of getById must handle a missing id.
            if (_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpClassName;
                _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
                final long _tmpUser;
                _tmpUser = _cursor.getLong(_cursorIndexOfUser);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                result = new ShortcutEntity(_tmpId,_tmpPackageName,_tmpClassName,_tmpUser,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpTimeStamp,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpIconBytes;
                _tmpIconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
                result.setIconBytes(_tmpIconBytes);
                final int _tmpIconColor;
                _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
                result.setIconColor(_tmpIconColor);
            } else {
                result = null;
            }
            return result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists rows of any type for one package and user whose class_name equals the argument or is
     * NULL, so rows with no class come back for every class of that package.
     */
    @Override
    public List<ShortcutEntity> getByPackageAndClass(final String packageName, final String className, long user) {
        // flags & 16 is 16 when that bit is set and 0 otherwise, so flagged rows sort first, then
        // higher rank first. Example: rows (flags 2, rank 5), (flags 18, rank 1), (flags 0, rank
        // 3) come back as flags 18 first, since 18 & 16 = 16, then rank 5, then rank 3.
        final String _sql = "SELECT * FROM Shortcut WHERE package_name = (?) AND (class_name = (?) OR class_name IS NULL) AND user = (?) ORDER BY  (flags & 16) DESC,rank DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if(packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        // A null className binds NULL; class_name = NULL never holds, so only rows whose
        // class_name IS NULL are returned.
        if (className == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, className);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, user);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            // The list is presized from getCount; each pass maps the current row the same way as
            // getById and appends it, keeping the SQL order.
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpClassName;
                _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
                final long _tmpUser;
                _tmpUser = _cursor.getLong(_cursorIndexOfUser);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _item = new ShortcutEntity(_tmpId,_tmpPackageName,_tmpClassName,_tmpUser,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpTimeStamp,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpIconBytes;
                _tmpIconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
                _item.setIconBytes(_tmpIconBytes);
                final int _tmpIconColor;
                _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
                _item.setIconColor(_tmpIconColor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Loads every row of every type with all columns, both icon blobs included, so the whole table
     * is held in memory at once; the SQL has no ORDER BY, so the order is whatever SQLite returns.
     */
    @Override
    public List<ShortcutEntity> getAll() {
        final String _sql = "SELECT * FROM Shortcut";
        // No arguments to bind, but the pooled query is still released in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpClassName;
                _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
                final long _tmpUser;
                _tmpUser = _cursor.getLong(_cursorIndexOfUser);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _item = new ShortcutEntity(_tmpId,_tmpPackageName,_tmpClassName,_tmpUser,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpTimeStamp,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpIconBytes;
                _tmpIconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
                _item.setIconBytes(_tmpIconBytes);
                final int _tmpIconColor;
                _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
                _item.setIconColor(_tmpIconColor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reads six columns of every type 0 row into LauncherShortcut objects; icons and labels are
     * not selected, so the cursor carries no blobs.
     */
    @Override
    public List<LauncherShortcut> getSummaries() {
        // Only these six columns exist in the cursor, so each getColumnIndexOrThrow below has to
        // name one of them; asking for any other column would throw.
        final String _sql = "SELECT id, shortcut_id, time_stamp, package_name, user, flags FROM Shortcut WHERE type = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            // Presized from getCount; an empty result gives an empty list, never null.
            final List<LauncherShortcut> _result = new ArrayList<LauncherShortcut>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LauncherShortcut _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final long _tmpUser;
                _tmpUser = _cursor.getLong(_cursorIndexOfUser);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                // Constructor order is id, shortcut_id, time_stamp, package_name, user, flags, the
                // same as the SELECT.
                _item = new LauncherShortcut(_tmpId,_tmpShortcutId,_tmpTimeStamp,_tmpPackageName,_tmpUser,_tmpFlags);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Any call the default body makes that begins its own transaction on this database nests
     * inside the one opened here; nothing is committed until this outer transaction ends
     * successfully, and if a nested transaction ends without being marked successful, the whole
     * outer transaction rolls back.
     */
    @Override
    public void replaceShortcuts(final List<UsageResult.Usage> usages) {
        this.database.beginTransaction();
        try {
            // Runs the interface's default implementation inside a single transaction
            ShortcutDao.DefaultImpls.replaceShortcuts(ShortcutDaoImpl.this, usages);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Sets only the usage of the row with the given id. Both values are bound before the
     * transaction opens, and the statement is handed back after it ends, even when the update
     * throws; an id with no row changes nothing.
     */
    @Override
    public void updateUsage(final int id, final int usage) {
        this.database.assertNotMainThread();
        final SupportSQLiteStatement _stmt = updateUsageStatement.acquire();
        int _argIndex = 1;
        // usage goes into parameter 1 and id into parameter 2, matching SET usage = (?) WHERE id =
        // (?); swapped, the call would write the id value into the usage of whichever row has the
        // usage value as its id.
        _stmt.bindLong(_argIndex, usage);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateUsageStatement.release(_stmt);
        }
    }

    /**
     * Deletes every row whose id is in the array with one statement in one transaction; a repeated
     * id has no extra effect, since IN only tests membership.
     */
    @Override
    public void deleteByIds(final int[] ids) {
        this.database.assertNotMainThread();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM Shortcut WHERE id IN (");
        final int _inputSize = ids.length;
        // The placeholder count follows the array length, so the SQL is rebuilt on each call: for
        // ids {4, 9, 15} it reads DELETE FROM Shortcut WHERE id IN (?,?,?) and the loop binds 4, 9
        // and 15 to parameters 1 to 3.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled on every call because the text changes with the id count; a very long array can
        // exceed SQLite's limit on bound parameters, and compilation then throws before any
        // transaction opens.
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        for (int _item: ids) {
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * List form of the same delete, with the IN list sized by ids.size() and built the same way.
     */
    @Override
    public void deleteByIds(final List<Integer> ids) {
        this.database.assertNotMainThread();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM Shortcut WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : ids) {
            // A null element binds NULL, which equals no id, so it removes nothing while the other
            // ids in the list still take effect.
            if(_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the ids of all rows with the given type as boxed Integers in SQLite's order; no
     * match gives an empty list.
     */
    @Override
    public List<Integer> getIdsByType(final int type) {
        final String _sql = "SELECT id FROM Shortcut WHERE type = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Integer _item;
                // A NULL id is kept as a null element rather than skipped, so the list always has
                // one entry per matching row.
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getInt(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same projection as getSummaries, narrowed to one package and user; a null packageName gives
     * an empty list because package_name = NULL is never true.
     */
    @Override
    public List<LauncherShortcut> getSummariesByPackageAndUser(String packageName, long user) {
        final String _sql = "SELECT id, shortcut_id, time_stamp, package_name, user, flags FROM Shortcut WHERE (package_name = (?) AND user = (?) AND type = 0)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, user);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final List<LauncherShortcut> _result = new ArrayList<LauncherShortcut>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LauncherShortcut _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final long _tmpUser;
                _tmpUser = _cursor.getLong(_cursorIndexOfUser);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                // Arguments follow the SELECT order.
                _item = new LauncherShortcut(_tmpId,_tmpShortcutId,_tmpTimeStamp,_tmpPackageName,_tmpUser,_tmpFlags);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Id-only form of findByTypeAndShortcutId with the same WHERE clause; it reads no other column
     * and returns null when nothing matches.
     */
    @Override
    public Integer findIdByTypeAndShortcutId(String packageName, String shortcutId, long user) {
        final String _sql = "SELECT id FROM Shortcut WHERE type == 0 AND package_name = (?) AND shortcut_id = (?) AND user = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        if (shortcutId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, shortcutId);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, user);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final Integer _result;
            // First row or null, as in findIdByTimeStamp; with no LIMIT, any further matches are
            // left unread.
            if(_cursor.moveToFirst()) {
                final Integer _tmp;
                if(_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Full type 0 rows for every package and user whose flags lack bit 2, sorted with bit 16 first
     * and then by rank descending.
     */
    @Override
    public List<ShortcutEntity> getUnpinnedShortcuts() {
        // In SQLite & binds tighter than =, so flags & 2 = 0 tests the single bit: flags 5 gives 5
        // & 2 = 0 and is kept, flags 6 gives 2 and is dropped.
        final String _sql = "SELECT * FROM Shortcut WHERE type == 0 AND  flags & 2 = 0 ORDER BY  (flags & 16) DESC,rank DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpClassName;
                _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
                final long _tmpUser;
                _tmpUser = _cursor.getLong(_cursorIndexOfUser);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _item = new ShortcutEntity(_tmpId,_tmpPackageName,_tmpClassName,_tmpUser,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpTimeStamp,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpIconBytes;
                _tmpIconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
                _item.setIconBytes(_tmpIconBytes);
                final int _tmpIconColor;
                _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
                _item.setIconColor(_tmpIconColor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same filter and order as getUnpinnedShortcuts, narrowed to rows whose user differs from the
     * argument.
     */
    @Override
    public List<ShortcutEntity> getOtherUserShortcuts(final long user) {
        // A row whose user is NULL is also left out, since NULL != x is not true in SQL.
        final String _sql = "SELECT * FROM Shortcut WHERE type == 0 AND user != (?) AND  flags & 2 = 0 ORDER BY  (flags & 16) DESC,rank DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, user);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpClassName;
                _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
                final long _tmpUser;
                _tmpUser = _cursor.getLong(_cursorIndexOfUser);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _item = new ShortcutEntity(_tmpId,_tmpPackageName,_tmpClassName,_tmpUser,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpTimeStamp,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpIconBytes;
                _tmpIconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
                _item.setIconBytes(_tmpIconBytes);
                final int _tmpIconColor;
                _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
                _item.setIconColor(_tmpIconColor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Like getByPackageAndClass but limited to type 1 rows; the class match, the null handling and
     * the flag-then-rank order are the same.
     */
    @Override
    public List<ShortcutEntity> getCustomShortcuts(String packageName, String className, long user) {
        // As in getByPackageAndClass, a null packageName matches no row and a null className
        // matches only rows whose class_name is NULL.
        final String _sql = "SELECT * FROM Shortcut WHERE type == 1 AND package_name = (?) AND (class_name = (?) OR class_name IS NULL) AND user = (?) ORDER BY  (flags & 16) DESC,rank DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        if (className == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, className);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, user);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpClassName;
                _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
                final long _tmpUser;
                _tmpUser = _cursor.getLong(_cursorIndexOfUser);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _item = new ShortcutEntity(_tmpId,_tmpPackageName,_tmpClassName,_tmpUser,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpTimeStamp,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpIconBytes;
                _tmpIconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
                _item.setIconBytes(_tmpIconBytes);
                final int _tmpIconColor;
                _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
                _item.setIconColor(_tmpIconColor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Full rows of any type, package and user whose flags have bit 2 set, in ascending id order.
     */
    @Override
    public List<ShortcutEntity> getPinned() {
        // WHERE flags & 2 relies on SQLite treating a nonzero result as true: flags 3 gives 2 and
        // is kept, flags 4 gives 0 and is dropped. Ordering by id rather than rank gives these
        // rows the same order on every call.
        final String _sql = "SELECT * FROM Shortcut WHERE flags & 2 ORDER BY id ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfIconBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpClassName;
                _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
                final long _tmpUser;
                _tmpUser = _cursor.getLong(_cursorIndexOfUser);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                // Mapped as in getById: 21 constructor values, then icon and icon_color through
                // the setters.
                _item = new ShortcutEntity(_tmpId,_tmpPackageName,_tmpClassName,_tmpUser,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpTimeStamp,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpIconBytes;
                _tmpIconBytes = _cursor.getBlob(_cursorIndexOfIconBytes);
                _item.setIconBytes(_tmpIconBytes);
                final int _tmpIconColor;
                _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
                _item.setIconColor(_tmpIconColor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
