/*
 * Implements WidgetDao over a RoomDatabase. The constructor prepares one insertion adapter and one
 * reusable statement for each update or delete query. Each write checks that it is off the main
 * thread, binds its arguments and runs in its own transaction, then releases its statement in
 * finally so the next call can reuse it. getAll maps every Widget row to a WidgetEntity: it looks
 * up the column indexes by name once, then reads each row by index. An SQLite error reaches the
 * caller after the transaction ends without the success mark, so nothing of the failed write is
 * kept.
 */
package dralalio.launcher.widget;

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

/**
 * Room-style DAO over the Widget table. Every method calls assertNotMainThread, so callers must
 * already be on a background thread. Each write runs in its own transaction.
 */
public final class WidgetDaoImpl implements WidgetDao {
    /**
     * The database that every statement and transaction here belongs to.
     */
    private final RoomDatabase database;

    /**
     * Insert that aborts on a conflict; used by insert.
     */
    private final EntityInsertionAdapter<WidgetEntity> insertAdapter;

    /**
     * Each SharedSQLiteStatement compiles its query once and lends the compiled statement out
     * through acquire and release, so repeated calls do not compile the SQL again.
     */
    private final SharedSQLiteStatement setAlignmentStatement;

    private final SharedSQLiteStatement updateSizeStatement;

    private final SharedSQLiteStatement updateFlagsStatement;

    private final SharedSQLiteStatement deleteByIdStatement;

    private final SharedSQLiteStatement deleteAllStatement;

    public WidgetDaoImpl(RoomDatabase __db) {
        this.database = __db;
        // The query and bind must agree: twelve placeholders, filled in column order from id at
        // index 1 to flags at index 12.
        this.insertAdapter = new EntityInsertionAdapter<WidgetEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) lets an id of 0 stand for a row the database still has to number.
                return "INSERT OR ABORT INTO `Widget` (`id`,`package_name`,`class_name`,`user`,`time_stamp`,`widget_id`,`label`,`normalized_label`,`width`,`height`,`alignment`,`flags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WidgetEntity value) {
                // nullif in the query turns an id of 0 into NULL, so the database numbers the row.
                // Any other id is stored as given, and an id already in use aborts the insert.
                stmt.bindLong(1, value.getId());
                stmt.bindString(2, value.getPackageName());
                stmt.bindString(3, value.getClassName());
                // user and the time stamp are longs and bind as they are; the int fields widen to
                // long through bindLong.
                stmt.bindLong(4, value.getUser());
                stmt.bindLong(5, value.getTimeStamp());
                stmt.bindLong(6, value.getWidgetId());
                stmt.bindString(7, value.getLabel());
                stmt.bindString(8, value.getNormalizedLabel());
                // widthPercent goes to the width column and heightDp to height, the same units
                // updateSize writes.
                stmt.bindLong(9, value.getWidthPercent());
                stmt.bindLong(10, value.getHeightDp());
                stmt.bindLong(11, value.getAlignment());
                stmt.bindLong(12, value.getFlags());
            }
        };
        this.setAlignmentStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholder order is alignment first, id second, which is the order setAlignment
                // binds.
                return "UPDATE Widget SET alignment = ? WHERE id = ?";
            }
        };
        this.updateSizeStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE Widget SET width = ?, height = ? WHERE id = ?";
            }
        };
        this.updateFlagsStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE Widget SET flags = ? WHERE id = ?";
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Widget WHERE id = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row goes.
                return "DELETE FROM Widget";
            }
        };
    }

    /**
     * Loads every row in unspecified order.
     */
    @Override
    public List<WidgetEntity> getAll() {
        final String _sql = "SELECT * FROM Widget";
        // The query takes no arguments, so it has zero bind slots. The acquired query object comes
        // from a pool and must be released, which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Indexes are looked up by name once, before the loop, so SELECT * works whatever the
            // table's column order; a missing column throws IllegalArgumentException.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
            final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
            final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            // Sized to the row count, so the list does not grow while it fills; an empty table
            // gives an empty list, not null.
            final List<WidgetEntity> _result = new ArrayList<WidgetEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                // The constructor arguments follow the table's column order, the same order the
                // insert binds.
                final WidgetEntity _item = new WidgetEntity(
                        _cursor.getInt(_cursorIndexOfId),
                        _cursor.getString(_cursorIndexOfPackageName),
                        _cursor.getString(_cursorIndexOfClassName),
                        _cursor.getLong(_cursorIndexOfUser),
                        _cursor.getLong(_cursorIndexOfTimeStamp),
                        _cursor.getInt(_cursorIndexOfWidgetId),
                        _cursor.getString(_cursorIndexOfLabel),
                        _cursor.getString(_cursorIndexOfNormalizedLabel),
                        _cursor.getInt(_cursorIndexOfWidth),
                        _cursor.getInt(_cursorIndexOfHeight),
                        _cursor.getInt(_cursorIndexOfAlignment),
                        _cursor.getInt(_cursorIndexOfFlags));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs on success and on exceptions alike, so the cursor is always closed and the
            // query returned to its pool.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Inserts one row with OR ABORT and returns its row id. A key conflict throws and nothing is
     * written.
     */
    @Override
    public long insert(final WidgetEntity widget) {
        // Checked before the transaction starts, so a call from the main thread fails without
        // touching the database.
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            // Runs the adapter's INSERT OR ABORT and returns the new row id; on a conflict it
            // throws before setTransactionSuccessful is reached.
            final long _result = insertAdapter.insertAndReturnId(widget);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            // A transaction ended without the success mark is rolled back.
            this.database.endTransaction();
        }
    }

    @Override
    public void setAlignment(final int id, final int alignment) {
        this.database.assertNotMainThread();
        // Acquired before the transaction and released after it ends, so the compiled statement
        // goes back for reuse even when the update throws.
        final SupportSQLiteStatement _stmt = setAlignmentStatement.acquire();
        _stmt.bindLong(1, alignment);
        // id fills the WHERE placeholder; an id with no row updates nothing and raises no error.
        _stmt.bindLong(2, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            setAlignmentStatement.release(_stmt);
        }
    }

    @Override
    public void updateSize(final int id, final int width, final int height) {
        this.database.assertNotMainThread();
        final SupportSQLiteStatement _stmt = updateSizeStatement.acquire();
        // Placeholders 1 and 2 are width and height, 3 is the id; swapping the first two would
        // store the percentage as the dp height.
        _stmt.bindLong(1, width);
        _stmt.bindLong(2, height);
        _stmt.bindLong(3, id);
        this.database.beginTransaction();
        try {
            // executeUpdateDelete returns the number of changed rows, which this method does not
            // pass on, so a caller cannot tell whether the id existed.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            updateSizeStatement.release(_stmt);
        }
    }

    @Override
    public void updateFlags(final int id, final int flags) {
        this.database.assertNotMainThread();
        final SupportSQLiteStatement _stmt = updateFlagsStatement.acquire();
        // flags fills placeholder 1 and id placeholder 2; the whole flags value is replaced, not
        // merged with the stored bits.
        _stmt.bindLong(1, flags);
        _stmt.bindLong(2, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            updateFlagsStatement.release(_stmt);
        }
    }

    /**
     * Deletes the row with this id; a missing row changes nothing.
     */
    @Override
    public void removeWidget(final int id) {
        this.database.assertNotMainThread();
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        // The single placeholder is the id in the WHERE clause.
        _stmt.bindLong(1, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            deleteByIdStatement.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        this.database.assertNotMainThread();
        // Nothing to bind: the query has no placeholders.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            // Runs inside one transaction, so the table is emptied all at once or not at all.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }
}
