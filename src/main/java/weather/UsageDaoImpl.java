/*
 * Runs the install-time query directly through Room. It takes a pooled statement, refuses the main
 * thread, and reads the single aggregate column.
 */
package weather;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

public final class UsageDaoImpl implements UsageDao {
    private final RoomDatabase database;

    public UsageDaoImpl(RoomDatabase database) {
        this.database = database;
    }

    @Override
    public long getInstallTime() {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT MIN(added_to_db_date) FROM App", 0);
        // Throws when called on the main thread, before any query runs.
        database.assertNotMainThread();
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // MIN over an empty table gives one row holding NULL, read as 0.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
            // Both are released in finally, even when reading throws: the cursor first, then the
            // statement back to Room's pool.
            statement.release();
        }
    }
}
