/*
 * Stores and reads custom icon rows in the CustomIcon table through prepared SQL, implementing the
 * upload-handler operations it overrides. Insert, delete and mark-uploaded each run in their own
 * transaction, and every method first asserts it is off the main thread. Every query here
 * considers only rows with bit 1 of flags set, and bit 2 is the upload mark: markUploaded sets
 * both, which drops the row from getUploadables. Lookups key rows by item id, item type and
 * launcher icon pack package name.
 */
package dralalio.launcher.icon;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import weather.ItemOperation;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class CustomIconDao extends IconUploadHandler {
    
    /**
     * Database whose transactions and query helpers every method here uses.
     */
    private final RoomDatabase database;
    
    /**
     * Binds one entity to the ten placeholders of the INSERT OR REPLACE, in column-list order; a
     * row that conflicts on a table key replaces the old one.
     */
    private final EntityInsertionAdapter<CustomIconEntity> insertAdapter;
    
    /**
     * Each shared statement is compiled once and handed out by acquire; callers must release it
     * afterwards so the next call can reuse it.
     */
    private final SharedSQLiteStatement deleteStatement;
    private final SharedSQLiteStatement updateStatement;
    
    public CustomIconDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<CustomIconEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `CustomIcon` (`icon`,`icon_color`,`flags`,`icon_icon_pack_package_name`,`icon_resource_name`,`launcher_icon_pack_package_name`,`suggestion_index`,`version`,`item_id`,`item_type`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CustomIconEntity value) {
                // Nullable fields bind SQL NULL instead of passing null to bindBlob or bindString.
                if (value.getIconData() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindBlob(1, value.getIconData());
                }
                stmt.bindLong(2, value.getIconColor());
                stmt.bindLong(3, value.getFlags());
                if (value.getIconIppn() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getIconIppn());
                }
                if (value.getIconResourceName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getIconResourceName());
                }
                if (value.getLauncherIppn() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getLauncherIppn());
                }
                stmt.bindLong(7, value.getSuggestionIndex());
                stmt.bindLong(8, value.getVersion());
                
                // A null item reference stores NULL in both item_id and item_type, so such a row
                // matches none of the queries here, which all filter on item_id or item_type.
                final ItemOperation operation = value.getInfoId();
                if (operation == null) {
                    stmt.bindNull(9);
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(9, operation.getId());
                    stmt.bindLong(10, operation.getType());
                }
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Only rows with bit 1 of flags set are deleted; a matching row with flags 2, for
                // example, stays.
                return "DELETE FROM CustomIcon WHERE item_id = (?) AND item_type = (?) AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
            }
        };
        this.updateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // ORing 3 sets bits 1 and 2 together, and only rows of item type 0 that already
                // have bit 1 are touched: flags 1 becomes 3, flags 5 becomes 7.
                return "UPDATE CustomIcon SET flags = flags | 3 WHERE item_id = (?) AND item_type = 0 AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
            }
        };
    }
    
    @Override
    public void deleteIconOfType(int itemId, int itemType, String launcherIppn) {
        database.assertNotMainThread();
        SupportSQLiteStatement stmt = deleteStatement.acquire();
        stmt.bindLong(1, itemId);
        stmt.bindLong(2, itemType);
        if (launcherIppn == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, launcherIppn);
        }
        // The statement is bound before the transaction starts; if executeUpdateDelete throws,
        // endTransaction runs without setTransactionSuccessful and the change is rolled back.
        database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Released after endTransaction even on failure, so the shared statement is free for
            // the next call.
            deleteStatement.release(stmt);
        }
    }
    
    @Override
    public void addCustomIcon(CustomIconEntity customIcon) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // A single insert still runs in a transaction so a failure leaves the table unchanged.
            insertAdapter.insert(customIcon);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    
    @Override
    public void markUploaded(int itemId, String launcherIppn) {
        database.assertNotMainThread();
        SupportSQLiteStatement stmt = updateStatement.acquire();
        stmt.bindLong(1, itemId);
        if (launcherIppn == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, launcherIppn);
        }
        database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateStatement.release(stmt);
        }
    }
    
    @Override
    public List<CustomIconEntity.Uploadable> getUploadables() {
        // Lists item-type-0 rows with bit 1 set whose low two bits are not both set: flags 1 gives
        // 1&3=1 and is listed, flags 3 is not, so a row appears until markUploaded sets bit 2.
        final String sql = "SELECT item_id, icon_icon_pack_package_name," +
                " icon_resource_name, launcher_icon_pack_package_name" +
                " FROM CustomIcon" +
                " WHERE" +
                    " item_type = 0" +
                    " AND flags & 1 == 1" +
                    " AND flags & 3 != 3";
        // The pooled query takes no arguments; it is released in the finally block together with
        // the cursor.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 0);
        database.assertNotMainThread();
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            final int itemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "item_id");
            final int iconIppnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon_icon_pack_package_name");
            final int resourceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon_resource_name");
            final int launcherIppnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "launcher_icon_pack_package_name");
            // Sized to the row count; no matching rows yield an empty list, not null.
            final List<CustomIconEntity.Uploadable> _result = new ArrayList<CustomIconEntity.Uploadable>(cursor.getCount());
            while (cursor.moveToNext()) {
                final int _itemId;
                _itemId = cursor.getInt(itemIdIndex);
                final String _iconIppn;
                _iconIppn = cursor.getString(iconIppnIndex);
                final String _resourceName;
                _resourceName = cursor.getString(resourceNameIndex);
                final String _launcherIppn;
                _launcherIppn = cursor.getString(launcherIppnIndex);
                _result.add(new CustomIconEntity.Uploadable(_itemId, _iconIppn, _resourceName, _launcherIppn));
            }
            return _result;
        } finally {
            cursor.close();
            statement.release();
        }
    }
    
    @Override
    public CustomIconEntity.IconPayload getIconPayload(int itemId, int itemType, String iconIppn) {
        // itemType filters item_type, and iconIppn filters
        // launcher_icon_pack_package_name. Only rows with flag bit 1 set are considered.
        final String sql = "SELECT icon, icon_color FROM CustomIcon" +
                " WHERE" +
                    " item_id = (?)" +
                    " AND item_type = (?)" +
                    " AND launcher_icon_pack_package_name = (?)" +
                    " AND flags & 1 != 0";
        // Three placeholders, bound below in WHERE-clause order.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 3);
        statement.bindLong(1, itemId);
        statement.bindLong(2, itemType);
        if (iconIppn == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, iconIppn);
        }
        database.assertNotMainThread();
        CustomIconEntity.IconPayload payload = null;
        Cursor cursor = DBUtil.query(database, statement, false,  null);
        try {
            final int iconIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon");
            final int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon_color");
            // Only the first matching row is read, and with no match the method returns null; the
            // icon blob itself may be null if the stored icon was NULL.
            if (cursor.moveToFirst()) {
                final byte[] iconBlob;
                iconBlob = cursor.getBlob(iconIndex);
                final int iconColor;
                iconColor = cursor.getInt(colorIndex);
                payload = new CustomIconEntity.IconPayload(iconBlob, iconColor);
            }
            return payload;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public CustomIconEntity.Uploadable getIconOrigin(int itemId, int itemType, String iconIppn) {
        // The same row as getIconPayload, read for the pack and drawable it was picked from.
        final String sql = "SELECT item_id, icon_icon_pack_package_name, icon_resource_name," +
                " launcher_icon_pack_package_name FROM CustomIcon" +
                " WHERE item_id = (?) AND item_type = (?) AND launcher_icon_pack_package_name = (?)" +
                " AND flags & 1 != 0";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 3);
        statement.bindLong(1, itemId);
        statement.bindLong(2, itemType);
        statement.bindString(3, iconIppn);
        database.assertNotMainThread();
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // With no match the method returns null; otherwise the four columns are read by
            // position, in the order the SELECT lists them.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new CustomIconEntity.Uploadable(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
        } finally {
            cursor.close();
            statement.release();
        }
    }
}
