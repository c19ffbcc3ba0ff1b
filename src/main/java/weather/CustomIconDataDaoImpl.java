/*
 * Room-backed CustomIconDataDao that runs its SQL directly against the given RoomDatabase.
 * getIcons binds item id, type and icon pack name into a pooled query and maps each cursor row to
 * a CustomIconEntity. deleteIcons reuses one shared DELETE statement inside a transaction. Both
 * check that they are off the main thread before touching the database.
 */
package weather;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dralalio.launcher.icon.CustomIconEntity;

import java.util.ArrayList;
import java.util.List;

public final class CustomIconDataDaoImpl implements CustomIconDataDao {
    private final RoomDatabase database;

    /**
     * One compiled DELETE serves every call; acquire and release in deleteIcons hand it out and
     * take it back, so the two must stay paired.
     */
    private final SharedSQLiteStatement deleteStatement;

    public CustomIconDataDaoImpl(RoomDatabase database) {
        this.database = database;
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM CustomIcon WHERE item_id = ? AND item_type = ?";
            }
        };
    }

    @Override
    public List<CustomIconEntity> getIcons(int itemId, int itemType, String launcherIppn) {
        final String sql = "SELECT * FROM CustomIcon WHERE item_id = ? AND item_type = ? AND launcher_icon_pack_package_name = ? ORDER BY suggestion_index";
        // The query comes from Room's pool, sized for three arguments; the finally block returns
        // it with release.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 3);
        statement.bindLong(1, itemId);
        statement.bindLong(2, itemType);
        if (launcherIppn == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, launcherIppn);
        }
        database.assertNotMainThread();
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // Columns are looked up by name once, before the loop, and a missing column throws
            // rather than reading the wrong field.
            final int iconIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon");
            final int iconColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon_color");
            final int flagsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
            final int iconIppnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon_icon_pack_package_name");
            final int resourceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon_resource_name");
            final int launcherIppnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "launcher_icon_pack_package_name");
            final int suggestionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "suggestion_index");
            final int versionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "version");
            // Sized to the row count; no matching rows give an empty list, not null.
            final List<CustomIconEntity> result = new ArrayList<CustomIconEntity>(cursor.getCount());
            // Every entity shares this one ItemOperation, built from the query arguments rather
            // than from the row.
            final ItemOperation item = new ItemOperation(itemId, itemType);
            while (cursor.moveToNext()) {
                // The constructor takes flags, icon pack, resource name, launcher pack, suggestion
                // index and version in that order; the icon bytes and colour are set afterwards.
                final CustomIconEntity entity = new CustomIconEntity(item,
                        cursor.getInt(flagsIndex),
                        cursor.getString(iconIppnIndex),
                        cursor.isNull(resourceNameIndex) ? null : cursor.getString(resourceNameIndex),
                        cursor.getString(launcherIppnIndex),
                        cursor.getInt(suggestionIndex),
                        cursor.getInt(versionIndex));
                // The icon_color column holds the hash that goes with the icon bytes.
                entity.setIconData(cursor.isNull(iconIndex) ? null : cursor.getBlob(iconIndex));
                entity.setIconColor(cursor.getInt(iconColorIndex));
                result.add(entity);
            }
            return result;
        } finally {
            // The cursor is closed and the query released even when mapping a row throws.
            cursor.close();
            statement.release();
        }
    }

    @Override
    public void deleteIcons(int itemId, int itemType) {
        database.assertNotMainThread();
        final SupportSQLiteStatement stmt = deleteStatement.acquire();
        stmt.bindLong(1, itemId);
        stmt.bindLong(2, itemType);
        // Without setTransactionSuccessful before endTransaction, the delete would be rolled back.
        database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // The statement goes back after the transaction ends, also when the update throws.
            deleteStatement.release(stmt);
        }
    }
}
