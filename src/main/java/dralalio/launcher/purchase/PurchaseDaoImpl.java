/*
 * Stores rows in a Room table named Purchase and reads them back, either once as a list or as
 * LiveData that re-runs the query whenever the table changes. The constructor builds one insertion
 * adapter and seven shared UPDATE statements over the same database. Each write method acquires
 * its statement, binds the arguments, runs it in a transaction and releases it in a finally block.
 * Every write and the one-shot read assert they are off the main thread, so callers must dispatch
 * them to a background thread. Most updates pick rows by purchase token; setJwtForSku matches on
 * sku and resetFlags has no filter.
 */
package dralalio.launcher.purchase;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads and writes Purchase rows. Each write method binds one statement, runs it between
 * beginTransaction and endTransaction, and then hands back the statement it took from its
 * field.
 */
public final class PurchaseDaoImpl extends PurchaseDao {
  /**
   * The database shared by all statements. It supplies the transactions, the main-thread check and
   * the invalidation tracker that observeAll relies on.
   */
  private final androidx.room.RoomDatabase database;

  /**
   * Writes whole entities. Because of INSERT OR REPLACE, a row that clashes with an existing row
   * on a unique or primary key replaces that row instead of failing.
   */
  private final androidx.room.EntityInsertionAdapter<PurchaseEntity> insertionAdapter;

  /**
   * Each SharedSQLiteStatement field holds one compiled UPDATE that is reused across calls. Every
   * acquire must be matched by a release, and the finally blocks in the write methods keep that
   * pairing even when execution throws.
   */
  private final androidx.room.SharedSQLiteStatement updateJwtByTokenStatement;

  private final androidx.room.SharedSQLiteStatement updateJwtBySkuStatement;

  private final androidx.room.SharedSQLiteStatement updateSkuStatement;

  private final androidx.room.SharedSQLiteStatement updateOrderIdStatement;

  private final androidx.room.SharedSQLiteStatement updatePurchaseTimeStatement;

  private final androidx.room.SharedSQLiteStatement updateFlagsStatement;

  /**
   * Unlike the other updates, this statement has no WHERE clause, so running it touches every row
   * in the table.
   */
  private final androidx.room.SharedSQLiteStatement updateJwtAndFlagsStatement;

  public PurchaseDaoImpl(androidx.room.RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new androidx.room.EntityInsertionAdapter<PurchaseEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes 1 to 6 used in bind below, so a change to
        // one must be mirrored in the other.
        return "INSERT OR REPLACE INTO `Purchase` (`purchase_token`,`sku`,`purchase_time`,`order_id`,`jwt`,`flags`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseEntity value) {
        // Each string field is bound with bindNull when it is null and with bindString otherwise.
        // The purchase time and flags are primitives and are always bound with bindLong.
        if (value.getPurchaseToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPurchaseToken());
        }
        if (value.getSku() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSku());
        }
        stmt.bindLong(3, value.getPurchaseTimeMillis());
        if (value.getOrderId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOrderId());
        }
        String _tmp = value.getJwt();
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getJwt());
        }
        stmt.bindLong(6, value.getFlags());
      }
    };
    this.updateJwtByTokenStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET jwt=? WHERE purchase_token = ?";
      }
    };
    this.updateJwtBySkuStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET jwt=? WHERE sku = ?";
      }
    };
    this.updateSkuStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET sku=? WHERE purchase_token = ?";
      }
    };
    this.updateOrderIdStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET order_id=? WHERE purchase_token = ?";
      }
    };
    this.updatePurchaseTimeStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET purchase_time=? WHERE purchase_token = ?";
      }
    };
    this.updateFlagsStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET flags=? WHERE purchase_token = ?";
      }
    };
    this.updateJwtAndFlagsStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET jwt=?, flags=?";
      }
    };
  }

  @Override
  public void insertAll(List<PurchaseEntity> purchases) {
    // Off the main thread, inside one transaction.
    this.database.assertNotMainThread();
    // The whole list is written between one begin and one end, and setTransactionSuccessful runs only
    // after every row is passed to the adapter.
    this.database.beginTransaction();
    try {
      // insert binds and executes the adapter's statement once per entity, in list order. An empty
      // list writes nothing but still commits an empty transaction.
      this.insertionAdapter.insert(purchases);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void setJwt(String token, String jwt) {
    this.database.assertNotMainThread();
    // Parameter 1 is the new jwt and parameter 2 is the token, in the order the UPDATE's
    // placeholders appear. A null token binds NULL, and because purchase_token = NULL is never
    // true in SQL, no row changes.
    final SupportSQLiteStatement _stmt = this.updateJwtByTokenStatement.acquire();
    if (jwt == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, jwt);
    }
    if (token == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, token);
    }
    // setTransactionSuccessful is reached only if the execute call returns. A throw goes straight to
    // the finally block, which still runs endTransaction.
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      // Ends the transaction and hands the shared statement back.
      this.database.endTransaction();
      this.updateJwtByTokenStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<PurchaseEntity>> observeAll() {
    final String _sql = "SELECT * FROM Purchase";
    // The query takes zero bind arguments. The same query object is captured by the callable and
    // used again each time the LiveData recomputes.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    // The tracker watches the Purchase table, and false means the callable does not run inside a
    // transaction. While the LiveData is active, call runs off the main thread, and it runs again
    // after each write that invalidates the table.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"Purchase"}, false, new Callable<List<PurchaseEntity>>() {
      @Override
      public List<PurchaseEntity> call() {
        final Cursor _cursor = DBUtil.query(PurchaseDaoImpl.this.database, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run, so the column order of SELECT *
          // does not matter. A missing column makes getColumnIndexOrThrow throw.
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfPurchaseTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
          final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
          final int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
          final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
          // getCount sizes the list up front. An empty table gives an empty list, never null.
          final List<PurchaseEntity> _result = new ArrayList<PurchaseEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PurchaseEntity _item;
            final String _tmpToken;
            // getString returns null for a NULL column, so the nullable fields of the entity can
            // come back null.
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final long _tmpPurchaseTimeMillis;
            _tmpPurchaseTimeMillis = _cursor.getLong(_cursorIndexOfPurchaseTimeMillis);
            final String _tmpOrderId;
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
            final String _tmpJwt;
            _tmpJwt = _cursor.getString(_cursorIndexOfJwt);
            final int _tmpFlags;
            _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
            _item = new PurchaseEntity(_tmpToken,_tmpSku,_tmpPurchaseTimeMillis,_tmpOrderId,_tmpJwt,_tmpFlags);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed on each run, even when mapping throws. The query stays
          // acquired for the next invalidation.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is reused on every invalidation, so it is released only here.
        _statement.release();
      }
    });
  }

  @Override
  public void resetFlags(String jwt, int flags) {
    this.database.assertNotMainThread();
    // Binds jwt to 1 and flags to 2. With no filter, resetFlags(null, 0), for example, sets jwt to
    // NULL and flags to 0 on every row at once.
    final SupportSQLiteStatement _stmt = this.updateJwtAndFlagsStatement.acquire();
    if (jwt == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, jwt);
    }
    _stmt.bindLong(2, flags);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateJwtAndFlagsStatement.release(_stmt);
    }
  }

  @Override
  public void updateOrderId(String token, String orderId) {
    this.database.assertNotMainThread();
    // Same acquire, bind, execute and release sequence as setJwt, with the order id as parameter 1
    // and the token as parameter 2. A null order id clears the column.
    final SupportSQLiteStatement _stmt = this.updateOrderIdStatement.acquire();
    if (orderId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, orderId);
    }
    if (token == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, token);
    }
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateOrderIdStatement.release(_stmt);
    }
  }

  @Override
  public void updatePurchaseTime(String token, long purchaseTime) {
    this.database.assertNotMainThread();
    final SupportSQLiteStatement _stmt = this.updatePurchaseTimeStatement.acquire();
    // The time is bound exactly as given, with no conversion or range check. The token goes to
    // parameter 2 to match the WHERE clause.
    _stmt.bindLong(1, purchaseTime);
    if (token == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, token);
    }
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updatePurchaseTimeStatement.release(_stmt);
    }
  }

  @Override
  public List<PurchaseEntity> getAll() {
    final String _sql = "SELECT * FROM Purchase";
    // Unlike observeAll, this query runs once, and it is released in the finally block together
    // with the cursor.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotMainThread();
    // The query runs synchronously on the caller's thread, and the row mapping below matches the
    // one in observeAll field for field.
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
      final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
      final int _cursorIndexOfPurchaseTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final List<PurchaseEntity> _result = new ArrayList<PurchaseEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PurchaseEntity _item;
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        final String _tmpSku;
        _tmpSku = _cursor.getString(_cursorIndexOfSku);
        final long _tmpPurchaseTimeMillis;
        _tmpPurchaseTimeMillis = _cursor.getLong(_cursorIndexOfPurchaseTimeMillis);
        final String _tmpOrderId;
        _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        final String _tmpJwt;
        _tmpJwt = _cursor.getString(_cursorIndexOfJwt);
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        _item = new PurchaseEntity(_tmpToken,_tmpSku,_tmpPurchaseTimeMillis,_tmpOrderId,_tmpJwt,_tmpFlags);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Releasing the query after the cursor closes hands it back to Room's pool for later acquire
      // calls.
      _statement.release();
    }
  }

  @Override
  public void updateSku(String token, String sku) {
    this.database.assertNotMainThread();
    // Parameter 1 is the new sku and parameter 2 is the token. After this call, setJwtForSku
    // reaches this row only through the new sku value.
    final SupportSQLiteStatement _stmt = this.updateSkuStatement.acquire();
    if (sku == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, sku);
    }
    if (token == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, token);
    }
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateSkuStatement.release(_stmt);
    }
  }

  @Override
  public void setJwtForSku(String sku, String jwt) {
    this.database.assertNotMainThread();
    // Rows are matched on sku instead of token, so every row sharing that sku gets the same jwt.
    // For example, two purchases of one sku both receive it in a single statement.
    final SupportSQLiteStatement _stmt = this.updateJwtBySkuStatement.acquire();
    if (jwt == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, jwt);
    }
    if (sku == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, sku);
    }
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateJwtBySkuStatement.release(_stmt);
    }
  }

  @Override
  public void updateFlags(String token, int flags) {
    this.database.assertNotMainThread();
    final SupportSQLiteStatement _stmt = this.updateFlagsStatement.acquire();
    // The stored flags value is overwritten as a whole and not combined with the old bits. A
    // caller that wants to change one bit must read the row first and pass the combined value.
    _stmt.bindLong(1, flags);
    if (token == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, token);
    }
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateFlagsStatement.release(_stmt);
    }
  }
}
