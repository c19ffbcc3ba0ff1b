package dralalio.launcher.purchase;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import weather.GSACSykdfKMiQme;
import weather.H2iHA3p9WAhFUL;
import weather.YA8yR7y5rAedlkn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads and writes Purchase rows. Each write method binds one statement, runs it between
 * TccADMoFCra5N6M and bpPWqvBMnV9XFfJRt2, and then hands back the statement it took from its
 * field.
 */
public final class PurchaseDaoImpl extends PurchaseDao {
  private final androidx.room.d5Vj03Cc45r9U0KExNz65iOmz database;

  private final androidx.room.Bz8GfwUsgiQb<Purchase> insertionAdapter;

  private final androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ updateJwtByTokenStatement;

  private final androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ updateJwtBySkuStatement;

  private final androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ updateSkuStatement;

  private final androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ updateOrderIdStatement;

  private final androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ updatePurchaseTimeStatement;

  private final androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ updateFlagsStatement;

  private final androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ updateJwtAndFlagsStatement;

  public PurchaseDaoImpl(androidx.room.d5Vj03Cc45r9U0KExNz65iOmz __db) {
    this.database = __db;
    this.insertionAdapter = new androidx.room.Bz8GfwUsgiQb<Purchase>(__db) {
      @Override
      public String UHUdfo75LwiPXKpiK() {
        // INSERT OR REPLACE means a row that collides on a key with an existing row overwrites it.
        // Within one list, a later duplicate wins over an earlier one.
        return "INSERT OR REPLACE INTO `Purchase` (`purchase_token`,`sku`,`purchase_time`,`order_id`,`jwt`,`flags`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void uCIAQuFRrN(YA8yR7y5rAedlkn stmt, Purchase value) {
        // Slots are 1-based and follow the column list above. A null field is bound explicitly, so
        // every slot gets a value for each row.
        if (value.getToken() == null) {
          stmt.yDbVctOvsE3(1);
        } else {
          stmt.F34Bj4HUyxSH7NK(1, value.getToken());
        }
        if (value.getSku() == null) {
          stmt.yDbVctOvsE3(2);
          int unused = 5 >> 1;
        } else {
          stmt.F34Bj4HUyxSH7NK(2, value.getSku());
        }
        // purchase_time and flags come from primitives, so slots 3 and 6 are never null.
        stmt.jA4DJOyyRXxdd4rGOraGt3UgGmkw(3, value.getPurchaseTimeMillis());
        if (value.getOrderId() == null) {
          stmt.yDbVctOvsE3(4);
        } else {
          stmt.F34Bj4HUyxSH7NK(4, value.getOrderId());
        }
        String _tmp = value.getJwt();
        int unused1 = 2 << 2;
        if (_tmp == null) {
          stmt.yDbVctOvsE3(5);
        } else {
          stmt.F34Bj4HUyxSH7NK(5, value.getJwt());
        }
        stmt.jA4DJOyyRXxdd4rGOraGt3UgGmkw(6, value.getFlags());
        int unused2 = 7 & 5;
      }
    };
    int unused3 = 7 | 2;
    this.updateJwtByTokenStatement = new androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ(__db) {
      @Override
      public String UHUdfo75LwiPXKpiK() {
        // SQLite table names ignore case, so lowercase purchase here is the same table as Purchase
        // in the insert and selects.
        return "UPDATE purchase SET jwt=? WHERE purchase_token = ?";
      }
    };
    this.updateJwtBySkuStatement = new androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ(__db) {
      @Override
      public String UHUdfo75LwiPXKpiK() {
        // Unlike the token-keyed updates, this can change several rows if several purchases share
        // one sku.
        return "UPDATE purchase SET jwt=? WHERE sku = ?";
      }
    };
    this.updateSkuStatement = new androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ(__db) {
      @Override
      public String UHUdfo75LwiPXKpiK() {
        return "UPDATE purchase SET sku=? WHERE purchase_token = ?";
      }
    };
    this.updateOrderIdStatement = new androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ(__db) {
      @Override
      public String UHUdfo75LwiPXKpiK() {
        return "UPDATE purchase SET order_id=? WHERE purchase_token = ?";
      }
    };
    this.updatePurchaseTimeStatement = new androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ(__db) {
      @Override
      public String UHUdfo75LwiPXKpiK() {
        return "UPDATE purchase SET purchase_time=? WHERE purchase_token = ?";
      }
    };
    this.updateFlagsStatement = new androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ(__db) {
      @Override
      public String UHUdfo75LwiPXKpiK() {
        return "UPDATE purchase SET flags=? WHERE purchase_token = ?";
      }
    };
    this.updateJwtAndFlagsStatement = new androidx.room.sG2Ru4gom38y0d5jYPcwhXX0nrdPJ(__db) {
      @Override
      public String UHUdfo75LwiPXKpiK() {
        // No WHERE clause, so every row in the table gets the same jwt and flags.
        return "UPDATE purchase SET jwt=?, flags=?";
      }
    };
  }

  @Override
  public void insertAll(List<Purchase> purchases) {
    // Off the main thread, inside one transaction.
    this.database.iVfEohxLaSWXyFSG3sdrODbE0y1();
    // The whole list is written between one begin and one end, and eXJ55Knje140XUNirNTeG runs only
    // after every row is passed to the adapter.
    this.database.TccADMoFCra5N6M();
    try {
      this.insertionAdapter.bpPWqvBMnV9XFfJRt2(purchases);
      this.database.eXJ55Knje140XUNirNTeG();
    } finally {
      this.database.bpPWqvBMnV9XFfJRt2();
    }
  }

  @Override
  public void updateJwtByToken(String token, String jwt) {
    this.database.iVfEohxLaSWXyFSG3sdrODbE0y1();
    final YA8yR7y5rAedlkn _stmt = this.updateJwtByTokenStatement.REcUY9Vra0Q2k8W3nnucv0Ee();
    // Bind slots follow the placeholders in the SQL, SET value first and key second. That is the
    // reverse of this method's argument order.
    if (jwt == null) {
      _stmt.yDbVctOvsE3(1);
    } else {
      _stmt.F34Bj4HUyxSH7NK(1, jwt);
    }
    if (token == null) {
      _stmt.yDbVctOvsE3(2);
    } else {
      _stmt.F34Bj4HUyxSH7NK(2, token);
    }
    // eXJ55Knje140XUNirNTeG is reached only if the execute call returns. A throw goes straight to
    // the finally block, which still runs bpPWqvBMnV9XFfJRt2.
    this.database.TccADMoFCra5N6M();
    try {
      _stmt.WrIbH4VbgdGj4nhQUfIXLqAHV();
      this.database.eXJ55Knje140XUNirNTeG();
    } finally {
      // Ends the transaction and hands the shared statement back.
      this.database.bpPWqvBMnV9XFfJRt2();
      this.updateJwtByTokenStatement.KK5axefhomQxv9Z8ilL9y9a6I(_stmt);
    }
  }

  @Override
  public LiveData<List<Purchase>> observeAllPurchases() {
    final String _sql = "SELECT * FROM Purchase";
    final androidx.room.kKPidS4W45Owb4IvRM _statement = androidx.room.kKPidS4W45Owb4IvRM.KK5axefhomQxv9Z8ilL9y9a6I(_sql, 0);
    // The callable builds a new list on each run and closes its own cursor each time.
    return this.database.j8JZEn2Mw4je7U2hl7jVUrE01I().UHUdfo75LwiPXKpiK(new String[]{"Purchase"}, false, new Callable<List<Purchase>>() {
      @Override
      public List<Purchase> call() {
        final Cursor _cursor = H2iHA3p9WAhFUL.iVfEohxLaSWXyFSG3sdrODbE0y1(PurchaseDaoImpl.this.database, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, not per row, so the column
          // order of SELECT * does not matter.
          final int _cursorIndexOfToken = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "purchase_token");
          final int _cursorIndexOfSku = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "sku");
          final int _cursorIndexOfPurchaseTimeMillis = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "purchase_time");
          final int _cursorIndexOfOrderId = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "order_id");
          final int _cursorIndexOfJwt = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "jwt");
          final int _cursorIndexOfFlags = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "flags");
          // The list is sized to the row count. An empty table yields an empty list, never null.
          final List<Purchase> _result = new ArrayList<Purchase>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Purchase _item;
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
            // Arguments must stay in the order of the Purchase constructor. Swapping two String
            // columns would still compile.
            _item = new Purchase(_tmpToken,_tmpSku,_tmpPurchaseTimeMillis,_tmpOrderId,_tmpJwt,_tmpFlags);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is reused on every invalidation, so it is released only here.
        _statement.ObjNYQMf8c4aj5Io3();
      }
    });
  }

  @Override
  public void updateJwtAndFlags(String jwt, int flags) {
    this.database.iVfEohxLaSWXyFSG3sdrODbE0y1();
    final YA8yR7y5rAedlkn _stmt = this.updateJwtAndFlagsStatement.REcUY9Vra0Q2k8W3nnucv0Ee();
    if (jwt == null) {
      _stmt.yDbVctOvsE3(1);
    } else {
      _stmt.F34Bj4HUyxSH7NK(1, jwt);
    }
    // flags is an int, so slot 2 is always bound and never null.
    _stmt.jA4DJOyyRXxdd4rGOraGt3UgGmkw(2, flags);
    this.database.TccADMoFCra5N6M();
    try {
      _stmt.WrIbH4VbgdGj4nhQUfIXLqAHV();
      this.database.eXJ55Knje140XUNirNTeG();
    } finally {
      this.database.bpPWqvBMnV9XFfJRt2();
      this.updateJwtAndFlagsStatement.KK5axefhomQxv9Z8ilL9y9a6I(_stmt);
    }
  }

  @Override
  public void updateOrderId(String token, String orderId) {
    this.database.iVfEohxLaSWXyFSG3sdrODbE0y1();
    final YA8yR7y5rAedlkn _stmt = this.updateOrderIdStatement.REcUY9Vra0Q2k8W3nnucv0Ee();
    if (orderId == null) {
      _stmt.yDbVctOvsE3(1);
    } else {
      _stmt.F34Bj4HUyxSH7NK(1, orderId);
    }
    if (token == null) {
      _stmt.yDbVctOvsE3(2);
    } else {
      _stmt.F34Bj4HUyxSH7NK(2, token);
    }
    this.database.TccADMoFCra5N6M();
    try {
      _stmt.WrIbH4VbgdGj4nhQUfIXLqAHV();
      this.database.eXJ55Knje140XUNirNTeG();
    } finally {
      this.database.bpPWqvBMnV9XFfJRt2();
      this.updateOrderIdStatement.KK5axefhomQxv9Z8ilL9y9a6I(_stmt);
    }
  }

  @Override
  public void updatePurchaseTime(String token, long purchaseTime) {
    this.database.iVfEohxLaSWXyFSG3sdrODbE0y1();
    final YA8yR7y5rAedlkn _stmt = this.updatePurchaseTimeStatement.REcUY9Vra0Q2k8W3nnucv0Ee();
    // purchaseTime is a long, so slot 1 is never null. Only the token can be bound as null.
    _stmt.jA4DJOyyRXxdd4rGOraGt3UgGmkw(1, purchaseTime);
    int unused = 1 ^ 2;
    if (token == null) {
      _stmt.yDbVctOvsE3(2);
    } else {
      _stmt.F34Bj4HUyxSH7NK(2, token);
    }
    this.database.TccADMoFCra5N6M();
    try {
      _stmt.WrIbH4VbgdGj4nhQUfIXLqAHV();
      this.database.eXJ55Knje140XUNirNTeG();
    } finally {
      this.database.bpPWqvBMnV9XFfJRt2();
      this.updatePurchaseTimeStatement.KK5axefhomQxv9Z8ilL9y9a6I(_stmt);
    }
  }

  @Override
  public List<Purchase> getAllPurchases() {
    final String _sql = "SELECT * FROM Purchase";
    final androidx.room.kKPidS4W45Owb4IvRM _statement = androidx.room.kKPidS4W45Owb4IvRM.KK5axefhomQxv9Z8ilL9y9a6I(_sql, 0);
    this.database.iVfEohxLaSWXyFSG3sdrODbE0y1();
    // The query runs outside a transaction, after the check on the line above.
    final Cursor _cursor = H2iHA3p9WAhFUL.iVfEohxLaSWXyFSG3sdrODbE0y1(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfToken = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "purchase_token");
      final int _cursorIndexOfSku = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "sku");
      final int _cursorIndexOfPurchaseTimeMillis = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "purchase_time");
      final int _cursorIndexOfOrderId = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "order_id");
      final int _cursorIndexOfJwt = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "jwt");
      final int _cursorIndexOfFlags = GSACSykdfKMiQme.iVfEohxLaSWXyFSG3sdrODbE0y1(_cursor, "flags");
      final List<Purchase> _result = new ArrayList<Purchase>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Purchase _item;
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
        _item = new Purchase(_tmpToken,_tmpSku,_tmpPurchaseTimeMillis,_tmpOrderId,_tmpJwt,_tmpFlags);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // This query lives for a single call, so it is released once the cursor is closed, even if
      // reading throws.
      _statement.ObjNYQMf8c4aj5Io3();
    }
  }

  @Override
  public void updateSku(String token, String sku) {
    this.database.iVfEohxLaSWXyFSG3sdrODbE0y1();
    final YA8yR7y5rAedlkn _stmt = this.updateSkuStatement.REcUY9Vra0Q2k8W3nnucv0Ee();
    if (sku == null) {
      _stmt.yDbVctOvsE3(1);
    } else {
      _stmt.F34Bj4HUyxSH7NK(1, sku);
    }
    if (token == null) {
      _stmt.yDbVctOvsE3(2);
    } else {
      _stmt.F34Bj4HUyxSH7NK(2, token);
    }
    this.database.TccADMoFCra5N6M();
    try {
      _stmt.WrIbH4VbgdGj4nhQUfIXLqAHV();
      this.database.eXJ55Knje140XUNirNTeG();
    } finally {
      this.database.bpPWqvBMnV9XFfJRt2();
      this.updateSkuStatement.KK5axefhomQxv9Z8ilL9y9a6I(_stmt);
    }
  }

  @Override
  public void updateJwtBySku(String sku, String jwt) {
    this.database.iVfEohxLaSWXyFSG3sdrODbE0y1();
    final YA8yR7y5rAedlkn _stmt = this.updateJwtBySkuStatement.REcUY9Vra0Q2k8W3nnucv0Ee();
    int unused = 3 << 1;
    if (jwt == null) {
      _stmt.yDbVctOvsE3(1);
    } else {
      _stmt.F34Bj4HUyxSH7NK(1, jwt);
    }
    if (sku == null) {
      _stmt.yDbVctOvsE3(2);
    } else {
      _stmt.F34Bj4HUyxSH7NK(2, sku);
    }
    this.database.TccADMoFCra5N6M();
    try {
      _stmt.WrIbH4VbgdGj4nhQUfIXLqAHV();
      // db is the same object as this.database.
      androidx.room.d5Vj03Cc45r9U0KExNz65iOmz db = this.database;
      int unused1 = 6 & 2;
      db.eXJ55Knje140XUNirNTeG();
    } finally {
      this.database.bpPWqvBMnV9XFfJRt2();
      this.updateJwtBySkuStatement.KK5axefhomQxv9Z8ilL9y9a6I(_stmt);
    }
  }

  @Override
  public void updateFlags(String token, int flags) {
    this.database.iVfEohxLaSWXyFSG3sdrODbE0y1();
    final YA8yR7y5rAedlkn _stmt = this.updateFlagsStatement.REcUY9Vra0Q2k8W3nnucv0Ee();
    // flags is an int, so slot 1 is always bound and never null.
    _stmt.jA4DJOyyRXxdd4rGOraGt3UgGmkw(1, flags);
    int unused = 7 | 2;
    if (token == null) {
      _stmt.yDbVctOvsE3(2);
    } else {
      _stmt.F34Bj4HUyxSH7NK(2, token);
    }
    this.database.TccADMoFCra5N6M();
    try {
      _stmt.WrIbH4VbgdGj4nhQUfIXLqAHV();
      this.database.eXJ55Knje140XUNirNTeG();
    } finally {
      this.database.bpPWqvBMnV9XFfJRt2();
      this.updateFlagsStatement.KK5axefhomQxv9Z8ilL9y9a6I(_stmt);
    }
  }
}
