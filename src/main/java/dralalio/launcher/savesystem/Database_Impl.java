/*
 * Defines the concrete Room database over ten SQLite tables and hands out one lazily built DAO per
 * data area. The open helper's delegate creates every table and index on a fresh database, drops
 * them all for a destructive migration, and enables foreign keys on each open. After migrations,
 * the delegate checks the live schema table by table against the expected columns, keys and
 * indices. The invalidation tracker watches the same ten table names so observers learn of writes.
 * The DAO getters share this instance as their database and as the lock that keeps each DAO to a
 * single instance.
 */
package dralalio.launcher.savesystem;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import weather.AppDao;
import weather.AppDaoImpl;
import weather.CustomIconDataDao;
import weather.CustomIconDataDaoImpl;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.util.TableInfo;
import weather.UsageDao;
import weather.UsageDaoImpl;

import dralalio.launcher.icon.IconUploadHandler;
import dralalio.launcher.purchase.PurchaseDao;
import dralalio.launcher.purchase.PurchaseDaoImpl;
import dralalio.launcher.shortcut.ShortcutDao;
import dralalio.launcher.shortcut.ShortcutDaoImpl;
import dralalio.launcher.stream.PostDao;
import dralalio.launcher.widget.WidgetDao;
import dralalio.launcher.widget.WidgetDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Fills in the table list, the schema-creation and schema-check callbacks and the DAO factories
 * for the abstract Database; table names in the tracker, create, drop and validate steps must stay
 * identical to each other.
 */
public final class Database_Impl extends Database {
    /**
     * Each DAO field starts null and is set at most once inside the synchronized block of its
     * getter; volatile makes a DAO written by one thread fully visible to a thread that reads it
     * on the unlocked fast path.
     */
    private volatile AppDao appDao;
  private volatile UsageDao usageDao;
  private volatile ShortcutDao shortcutDao;
  private volatile WidgetDao widgetDao;
  /**
   * Typed as IconUploadHandler but filled with a dralalio.launcher.icon.CustomIconDao, kept apart
   * from customIconDao below, which holds a CustomIconDataDaoImpl.
   */
  private volatile IconUploadHandler iconDao;
  private volatile CustomIconDataDao customIconDao;
  private volatile PostDao postDao;
  private volatile PurchaseDao purchaseDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty, so no table is mapped to a shadow table and no view is mapped to the
    // tables it reads; only the named tables themselves are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These ten names must match the tables created below exactly, because a write to a table left
    // off this list would not notify observers of that table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "App","Feed","ContextualProfile","Oc","Shortcut","Widget","CustomIcon","Purchase","Post","VoteOption");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate takes 47 as the schema version. The first hash string passed after the delegate
    // is the same one inserted into room_master_table below, so any schema change must update both
    // places together.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(47) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column order and NOT NULL flags here must agree with the App expectations in
        // onValidateSchema, or a database created by this statement would fail its own validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `App` (`icon` BLOB NOT NULL, `label` TEXT NOT NULL, `normalized_label` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `icon_color` INTEGER NOT NULL, `version_code` INTEGER NOT NULL, `install_date` INTEGER NOT NULL, `added_to_db_date` INTEGER NOT NULL, `last_updated_date` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `rank` INTEGER NOT NULL, `store_cat` INTEGER NOT NULL, `categories` INTEGER NOT NULL)");
        // A unique index on (package_name, class_name, user) lets the same component appear once
        // for each user. For example, the rows (p, c, 0) and (p, c, 10) can coexist, but a second
        // (p, c, 0) conflicts.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `app_entity_pcu_index` ON `App` (`package_name`, `class_name`, `user`)");
        // The composite primary key is (id, type, item_index), so a given id and type can hold
        // many rows as long as each has a different item_index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Feed` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `item_index` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`id`, `type`, `item_index`))");
        // Because feed_type is the AUTOINCREMENT key, SQLite assigns it on insert, while the
        // unique uuid index below rejects a second profile with the same uuid.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ContextualProfile` (`feed_type` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `flags` INTEGER NOT NULL, `creation_time` INTEGER NOT NULL, `last_trigger_time` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ContextualProfile_uuid` ON `ContextualProfile` (`uuid`)");
        // With date as the only primary key, there is at most one row for each date value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Oc` (`date` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`date`))");
        // icon, class_name, original_label, original_icon, icon_res and long_label have no NOT
        // NULL constraint, so they are the nullable columns that validation expects with notNull
        // false.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Shortcut` (`icon` BLOB, `icon_color` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Widget` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `widget_id` INTEGER NOT NULL, `label` TEXT NOT NULL, `normalized_label` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `alignment` INTEGER NOT NULL, `flags` INTEGER NOT NULL)");
        // The four-column primary key order (item_id, item_type, launcher_icon_pack_package_name,
        // suggestion_index) is what the key positions 1 to 4 in onValidateSchema encode.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CustomIcon` (`icon` BLOB, `icon_color` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `icon_icon_pack_package_name` TEXT NOT NULL, `icon_resource_name` TEXT, `launcher_icon_pack_package_name` TEXT NOT NULL, `suggestion_index` INTEGER NOT NULL, `version` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `item_type`, `launcher_icon_pack_package_name`, `suggestion_index`))");
        // Both CustomIcon indices are non-unique, so they only speed up lookups by item or by
        // launcher icon pack and never reject rows.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_CustomIcon_item_id_item_type` ON `CustomIcon` (`item_id`, `item_type`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_CustomIcon_launcher_icon_pack_package_name` ON `CustomIcon` (`launcher_icon_pack_package_name`)");
        // purchase_token is the only key, so a second row with an equal token conflicts, while jwt
        // is the one nullable column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Purchase` (`purchase_token` TEXT NOT NULL, `sku` TEXT NOT NULL, `purchase_time` INTEGER NOT NULL, `order_id` TEXT NOT NULL, `jwt` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`purchase_token`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Post` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `img_url` TEXT, `content` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VoteOption` (`id` INTEGER NOT NULL, `post` INTEGER NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`post`) REFERENCES `Post`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // The index on the child column post lets SQLite find the VoteOption rows affected by a
        // Post update or delete without scanning the whole table.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_VoteOption_post` ON `VoteOption` (`post`)");
        // room_master_table holds a single row with id 42. On later opens, Room reads
        // identity_hash from that row and compares it with the hash it expects.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the row with id 42 if one exists, so repeating the creation
        // step leaves exactly one identity row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9b7cabc2deebb0a6b4e84ee4a5e860da')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when the schema is rebuilt destructively, so every table created in createAllTables
        // must also be dropped here, or a stale table would survive and fail validation.
        _db.execSQL("DROP TABLE IF EXISTS `App`");
        _db.execSQL("DROP TABLE IF EXISTS `Feed`");
        _db.execSQL("DROP TABLE IF EXISTS `ContextualProfile`");
        _db.execSQL("DROP TABLE IF EXISTS `Oc`");
        _db.execSQL("DROP TABLE IF EXISTS `Shortcut`");
        _db.execSQL("DROP TABLE IF EXISTS `Widget`");
        _db.execSQL("DROP TABLE IF EXISTS `CustomIcon`");
        _db.execSQL("DROP TABLE IF EXISTS `Purchase`");
        _db.execSQL("DROP TABLE IF EXISTS `Post`");
        _db.execSQL("DROP TABLE IF EXISTS `VoteOption`");
        // Callbacks are told about the destructive migration only after all tables are gone, so
        // they see an empty schema.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs after createAllTables on a brand-new database, forwarding the event to each
        // callback registered on the database in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned first so the invalidation tracker and the callbacks that follow
        // can already use the open connection.
        mDatabase = _db;
        // SQLite turns foreign-key enforcement off for each new connection by default, so it is
        // switched on every time the database opens; without it, the VoteOption cascades and the
        // check that a referenced Post exists would not run.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // The tracker is initialised on this connection before any user callback runs, so writes
        // made inside onOpen callbacks are already tracked.
        internalInitInvalidationTracker(_db);
        // Each registered callback's onOpen runs only after foreign keys are on and tracking is
        // ready.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Before migrations run, Room's helper removes its FTS synchronization triggers from the
        // database.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares each entity's expected schema with the table found in the database.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The map is keyed by column name, so TableInfo equality compares columns as a set rather
        // than in declaration order. The capacity 17 is the number of columns put below.
        final HashMap<String, TableInfo.Column> _columnsApp = new HashMap<String, TableInfo.Column>(17);
        // The Column arguments are the name, the declared SQL type, whether NOT NULL is required,
        // and the column's position in the primary key, with 0 meaning it is not part of the key;
        // the default value is null throughout.
        _columnsApp.put("icon", new TableInfo.Column("icon", "BLOB", true, 0, null, 1));
        _columnsApp.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, 1));
        _columnsApp.put("normalized_label", new TableInfo.Column("normalized_label", "TEXT", true, 0, null, 1));
        // A primary-key position of 1 marks id as the single-column key, matching INTEGER PRIMARY
        // KEY AUTOINCREMENT in the CREATE statement.
        _columnsApp.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsApp.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0, null, 1));
        _columnsApp.put("class_name", new TableInfo.Column("class_name", "TEXT", true, 0, null, 1));
        _columnsApp.put("user", new TableInfo.Column("user", "INTEGER", true, 0, null, 1));
        _columnsApp.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, 1));
        _columnsApp.put("icon_color", new TableInfo.Column("icon_color", "INTEGER", true, 0, null, 1));
        _columnsApp.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 0, null, 1));
        _columnsApp.put("install_date", new TableInfo.Column("install_date", "INTEGER", true, 0, null, 1));
        _columnsApp.put("added_to_db_date", new TableInfo.Column("added_to_db_date", "INTEGER", true, 0, null, 1));
        _columnsApp.put("last_updated_date", new TableInfo.Column("last_updated_date", "INTEGER", true, 0, null, 1));
        _columnsApp.put("usage", new TableInfo.Column("usage", "INTEGER", true, 0, null, 1));
        _columnsApp.put("rank", new TableInfo.Column("rank", "INTEGER", true, 0, null, 1));
        _columnsApp.put("store_cat", new TableInfo.Column("store_cat", "INTEGER", true, 0, null, 1));
        _columnsApp.put("categories", new TableInfo.Column("categories", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApp = new HashSet<TableInfo.Index>(1);
        // The index is expected to be unique and to cover exactly these three columns in this
        // order; a different name, order or uniqueness counts as a mismatch.
        _indicesApp.add(new TableInfo.Index("app_entity_pcu_index", true, Arrays.asList("package_name","class_name","user")));
        final TableInfo _infoApp = new TableInfo("App", _columnsApp, _foreignKeysApp, _indicesApp);
        // TableInfo.read inspects the live table's columns, foreign keys and indices, so a table
        // changed by a migration is judged on its actual state.
        final TableInfo _existingApp = TableInfo.read(_db, "App");
        // Validation returns on the first table that differs, so the message reports only that
        // table even if later tables also differ. A false result makes opening fail with the
        // expected and found schemas in the message.
        if (! _infoApp.equals(_existingApp)) {
          return new RoomOpenHelper.ValidationResult(false, "App(dralalio.launcher.app.AppEntity).\n"
                  + " Expected:\n" + _infoApp + "\n"
                  + " Found:\n" + _existingApp);
        }
        final HashMap<String, TableInfo.Column> _columnsFeed = new HashMap<String, TableInfo.Column>(5);
        // id, type and item_index carry key positions 1, 2 and 3, mirroring PRIMARY KEY(id, type,
        // item_index); swapping two positions would fail validation even though the same columns
        // form the key.
        _columnsFeed.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFeed.put("type", new TableInfo.Column("type", "INTEGER", true, 2, null, 1));
        _columnsFeed.put("item_index", new TableInfo.Column("item_index", "INTEGER", true, 3, null, 1));
        _columnsFeed.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 0, null, 1));
        _columnsFeed.put("item_type", new TableInfo.Column("item_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeed = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeed = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeed = new TableInfo("Feed", _columnsFeed, _foreignKeysFeed, _indicesFeed);
        final TableInfo _existingFeed = TableInfo.read(_db, "Feed");
        if (! _infoFeed.equals(_existingFeed)) {
          return new RoomOpenHelper.ValidationResult(false, "Feed(dralalio.launcher.item_info.feed.FeedEntity).\n"
                  + " Expected:\n" + _infoFeed + "\n"
                  + " Found:\n" + _existingFeed);
        }
        final HashMap<String, TableInfo.Column> _columnsContextualProfile = new HashMap<String, TableInfo.Column>(5);
        // feed_type is the sole key at position 1, and the unique uuid index added below must also
        // exist for the table to match.
        _columnsContextualProfile.put("feed_type", new TableInfo.Column("feed_type", "INTEGER", true, 1, null, 1));
        _columnsContextualProfile.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, 1));
        _columnsContextualProfile.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, 1));
        _columnsContextualProfile.put("creation_time", new TableInfo.Column("creation_time", "INTEGER", true, 0, null, 1));
        _columnsContextualProfile.put("last_trigger_time", new TableInfo.Column("last_trigger_time", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContextualProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContextualProfile = new HashSet<TableInfo.Index>(1);
        _indicesContextualProfile.add(new TableInfo.Index("index_ContextualProfile_uuid", true, Arrays.asList("uuid")));
        final TableInfo _infoContextualProfile = new TableInfo("ContextualProfile", _columnsContextualProfile, _foreignKeysContextualProfile, _indicesContextualProfile);
        final TableInfo _existingContextualProfile = TableInfo.read(_db, "ContextualProfile");
        if (! _infoContextualProfile.equals(_existingContextualProfile)) {
          return new RoomOpenHelper.ValidationResult(false, "ContextualProfile(dralalio.launcher.contextual.ContextualProfileEntity).\n"
                  + " Expected:\n" + _infoContextualProfile + "\n"
                  + " Found:\n" + _existingContextualProfile);
        }
        final HashMap<String, TableInfo.Column> _columnsOc = new HashMap<String, TableInfo.Column>(4);
        // Only date carries a key position, matching PRIMARY KEY(date), and every column is
        // expected to be NOT NULL.
        _columnsOc.put("date", new TableInfo.Column("date", "INTEGER", true, 1, null, 1));
        _columnsOc.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, 1));
        _columnsOc.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 0, null, 1));
        _columnsOc.put("item_type", new TableInfo.Column("item_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOc = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOc = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOc = new TableInfo("Oc", _columnsOc, _foreignKeysOc, _indicesOc);
        final TableInfo _existingOc = TableInfo.read(_db, "Oc");
        if (! _infoOc.equals(_existingOc)) {
          return new RoomOpenHelper.ValidationResult(false, "Oc(dralalio.launcher.usage.OcEntity).\n"
                  + " Expected:\n" + _infoOc + "\n"
                  + " Found:\n" + _existingOc);
        }
        final HashMap<String, TableInfo.Column> _columnsShortcut = new HashMap<String, TableInfo.Column>(23);
        // notNull is false for icon because the CREATE statement omits NOT NULL for it; the other
        // nullable Shortcut columns follow the same rule.
        _columnsShortcut.put("icon", new TableInfo.Column("icon", "BLOB", false, 0, null, 1));
        _columnsShortcut.put("icon_color", new TableInfo.Column("icon_color", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsShortcut.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("class_name", new TableInfo.Column("class_name", "TEXT", false, 0, null, 1));
        _columnsShortcut.put("user", new TableInfo.Column("user", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("shortcut_id", new TableInfo.Column("shortcut_id", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("launch_intents", new TableInfo.Column("launch_intents", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("categories", new TableInfo.Column("categories", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("original_label", new TableInfo.Column("original_label", "TEXT", false, 0, null, 1));
        _columnsShortcut.put("normalized_label", new TableInfo.Column("normalized_label", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("original_icon", new TableInfo.Column("original_icon", "BLOB", false, 0, null, 1));
        _columnsShortcut.put("original_icon_color", new TableInfo.Column("original_icon_color", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("fallback_app_id", new TableInfo.Column("fallback_app_id", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("app_id", new TableInfo.Column("app_id", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("usage", new TableInfo.Column("usage", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("icon_res", new TableInfo.Column("icon_res", "TEXT", false, 0, null, 1));
        _columnsShortcut.put("long_label", new TableInfo.Column("long_label", "TEXT", false, 0, null, 1));
        _columnsShortcut.put("rank", new TableInfo.Column("rank", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShortcut = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShortcut = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShortcut = new TableInfo("Shortcut", _columnsShortcut, _foreignKeysShortcut, _indicesShortcut);
        final TableInfo _existingShortcut = TableInfo.read(_db, "Shortcut");
        if (! _infoShortcut.equals(_existingShortcut)) {
          return new RoomOpenHelper.ValidationResult(false, "Shortcut(dralalio.launcher.shortcut.ShortcutEntity).\n"
                  + " Expected:\n" + _infoShortcut + "\n"
                  + " Found:\n" + _existingShortcut);
        }
        final HashMap<String, TableInfo.Column> _columnsWidget = new HashMap<String, TableInfo.Column>(12);
        _columnsWidget.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsWidget.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0, null, 1));
        _columnsWidget.put("class_name", new TableInfo.Column("class_name", "TEXT", true, 0, null, 1));
        _columnsWidget.put("user", new TableInfo.Column("user", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("widget_id", new TableInfo.Column("widget_id", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, 1));
        _columnsWidget.put("normalized_label", new TableInfo.Column("normalized_label", "TEXT", true, 0, null, 1));
        _columnsWidget.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("alignment", new TableInfo.Column("alignment", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWidget = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWidget = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWidget = new TableInfo("Widget", _columnsWidget, _foreignKeysWidget, _indicesWidget);
        final TableInfo _existingWidget = TableInfo.read(_db, "Widget");
        if (! _infoWidget.equals(_existingWidget)) {
          return new RoomOpenHelper.ValidationResult(false, "Widget(dralalio.launcher.widget.WidgetEntity).\n"
                  + " Expected:\n" + _infoWidget + "\n"
                  + " Found:\n" + _existingWidget);
        }
        // The capacity 10 matches the number of CustomIcon columns put below.
        final HashMap<String, TableInfo.Column> _columnsCustomIcon = new HashMap<String, TableInfo.Column>(10);
        _columnsCustomIcon.put("icon", new TableInfo.Column("icon", "BLOB", false, 0, null, 1));
        _columnsCustomIcon.put("icon_color", new TableInfo.Column("icon_color", "INTEGER", true, 0, null, 1));
        _columnsCustomIcon.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, 1));
        _columnsCustomIcon.put("icon_icon_pack_package_name", new TableInfo.Column("icon_icon_pack_package_name", "TEXT", true, 0, null, 1));
        _columnsCustomIcon.put("icon_resource_name", new TableInfo.Column("icon_resource_name", "TEXT", false, 0, null, 1));
        // Key positions here do not follow column order. item_id is 1, item_type is 2,
        // launcher_icon_pack_package_name is 3 and suggestion_index is 4, following the order of
        // the PRIMARY KEY clause rather than the order in which the columns are declared.
        _columnsCustomIcon.put("launcher_icon_pack_package_name", new TableInfo.Column("launcher_icon_pack_package_name", "TEXT", true, 3, null, 1));
        _columnsCustomIcon.put("suggestion_index", new TableInfo.Column("suggestion_index", "INTEGER", true, 4, null, 1));
        _columnsCustomIcon.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsCustomIcon.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 1, null, 1));
        _columnsCustomIcon.put("item_type", new TableInfo.Column("item_type", "INTEGER", true, 2, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomIcon = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomIcon = new HashSet<TableInfo.Index>(2);
        // Both indices are expected to be non-unique, matching CREATE INDEX without UNIQUE.
        _indicesCustomIcon.add(new TableInfo.Index("index_CustomIcon_item_id_item_type", false, Arrays.asList("item_id","item_type")));
        _indicesCustomIcon.add(new TableInfo.Index("index_CustomIcon_launcher_icon_pack_package_name", false, Arrays.asList("launcher_icon_pack_package_name")));
        final TableInfo _infoCustomIcon = new TableInfo("CustomIcon", _columnsCustomIcon, _foreignKeysCustomIcon, _indicesCustomIcon);
        final TableInfo _existingCustomIcon = TableInfo.read(_db, "CustomIcon");
        if (! _infoCustomIcon.equals(_existingCustomIcon)) {
          return new RoomOpenHelper.ValidationResult(false, "CustomIcon(dralalio.launcher.icon.CustomIconEntity).\n"
                  + " Expected:\n" + _infoCustomIcon + "\n"
                  + " Found:\n" + _existingCustomIcon);
        }
        final HashMap<String, TableInfo.Column> _columnsPurchase = new HashMap<String, TableInfo.Column>(6);
        // purchase_token is TEXT with key position 1, so validation expects a text primary key
        // instead of a rowid alias.
        _columnsPurchase.put("purchase_token", new TableInfo.Column("purchase_token", "TEXT", true, 1, null, 1));
        _columnsPurchase.put("sku", new TableInfo.Column("sku", "TEXT", true, 0, null, 1));
        _columnsPurchase.put("purchase_time", new TableInfo.Column("purchase_time", "INTEGER", true, 0, null, 1));
        _columnsPurchase.put("order_id", new TableInfo.Column("order_id", "TEXT", true, 0, null, 1));
        _columnsPurchase.put("jwt", new TableInfo.Column("jwt", "TEXT", false, 0, null, 1));
        _columnsPurchase.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPurchase = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPurchase = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPurchase = new TableInfo("Purchase", _columnsPurchase, _foreignKeysPurchase, _indicesPurchase);
        final TableInfo _existingPurchase = TableInfo.read(_db, "Purchase");
        if (! _infoPurchase.equals(_existingPurchase)) {
          return new RoomOpenHelper.ValidationResult(false, "Purchase(dralalio.launcher.purchase.PurchaseEntity).\n"
                  + " Expected:\n" + _infoPurchase + "\n"
                  + " Found:\n" + _existingPurchase);
        }
        final HashMap<String, TableInfo.Column> _columnsPost = new HashMap<String, TableInfo.Column>(7);
        // Post ids are a plain INTEGER key without AUTOINCREMENT, so callers must provide the id
        // values.
        _columnsPost.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPost.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsPost.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsPost.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsPost.put("img_url", new TableInfo.Column("img_url", "TEXT", false, 0, null, 1));
        _columnsPost.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
        _columnsPost.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPost = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPost = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPost = new TableInfo("Post", _columnsPost, _foreignKeysPost, _indicesPost);
        final TableInfo _existingPost = TableInfo.read(_db, "Post");
        if (! _infoPost.equals(_existingPost)) {
          return new RoomOpenHelper.ValidationResult(false, "Post(dralalio.launcher.stream.PostEntity).\n"
                  + " Expected:\n" + _infoPost + "\n"
                  + " Found:\n" + _existingPost);
        }
        final HashMap<String, TableInfo.Column> _columnsVoteOption = new HashMap<String, TableInfo.Column>(3);
        _columnsVoteOption.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsVoteOption.put("post", new TableInfo.Column("post", "INTEGER", true, 0, null, 1));
        _columnsVoteOption.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVoteOption = new HashSet<TableInfo.ForeignKey>(1);
        // The expected foreign key names the parent table Post, CASCADE for both the delete and
        // update actions, and maps the child column post to the parent column id. The live table
        // must declare the same constraint.
        _foreignKeysVoteOption.add(new TableInfo.ForeignKey("Post", "CASCADE", "CASCADE", Arrays.asList("post"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesVoteOption = new HashSet<TableInfo.Index>(1);
        // The non-unique post index must exist alongside the foreign key; a migration that drops
        // it fails validation here.
        _indicesVoteOption.add(new TableInfo.Index("index_VoteOption_post", false, Arrays.asList("post")));
        final TableInfo _infoVoteOption = new TableInfo("VoteOption", _columnsVoteOption, _foreignKeysVoteOption, _indicesVoteOption);
        final TableInfo _existingVoteOption = TableInfo.read(_db, "VoteOption");
        if (! _infoVoteOption.equals(_existingVoteOption)) {
          return new RoomOpenHelper.ValidationResult(false, "VoteOption(dralalio.launcher.stream.VoteOptionEntity).\n"
                  + " Expected:\n" + _infoVoteOption + "\n"
                  + " Found:\n" + _existingVoteOption);
        }
        // Success is reported only after all ten tables have matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9b7cabc2deebb0a6b4e84ee4a5e860da", "0ee01c27b9105932cc28638058da908a");
    // The builder starts from the context in the Room configuration; the name set next chooses the
    // database file, and a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfig.name(configuration.name);
    // Registering the RoomOpenHelper as the SQLite callback is what routes create, upgrade,
    // downgrade and open events into the delegate above.
    _sqliteConfig.callback(_openCallback);
    // The actual helper comes from the factory configured on the Room builder, so the SQLite
    // implementation can be swapped without changing this method.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig.build());
    return _helper;
  }

  @Override
  public AppDao getAppDao() {
    // Fast path: once the DAO exists, no lock is taken. The volatile read sees either null or a
    // fully constructed instance.
    if (appDao != null) {
      return appDao;
    } else {
      // Locks on the database instance itself, so every DAO getter here shares one monitor. A slow
      // first construction of one DAO briefly blocks the first-time creation of the others.
      synchronized(this) {
        // The second null check stops two threads that both missed the fast path from creating two
        // AppDaoImpl instances.
        if(appDao == null) {
          appDao = new AppDaoImpl(this);
        }
        return appDao;
      }
    }
  }

  @Override
  public UsageDao getUsageDao() {
    // Same double-checked lazy creation as getAppDao, building one UsageDaoImpl bound to this
    // database.
    if (usageDao != null) {
      return usageDao;
    } else {
      synchronized(this) {
        if(usageDao == null) {
          usageDao = new UsageDaoImpl(this);
        }
        return usageDao;
      }
    }
  }

  @Override
  public ShortcutDao getShortcutDao() {
    // Same double-checked lazy creation, building one ShortcutDaoImpl bound to this database.
    if (shortcutDao != null) {
      return shortcutDao;
    } else {
      synchronized(this) {
        if(shortcutDao == null) {
          shortcutDao = new ShortcutDaoImpl(this);
        }
        return shortcutDao;
      }
    }
  }

  @Override
  public WidgetDao getWidgetDao() {
    // Same double-checked lazy creation, building one WidgetDaoImpl bound to this database.
    if (widgetDao != null) {
      return widgetDao;
    } else {
      synchronized(this) {
        if(widgetDao == null) {
          widgetDao = new WidgetDaoImpl(this);
        }
        return widgetDao;
      }
    }
  }

  @Override
  public IconUploadHandler getIconDao() {
    if (iconDao != null) {
      return iconDao;
    } else {
      synchronized(this) {
        if(iconDao == null) {
          // The fully qualified class is constructed with this database and stored under the
          // IconUploadHandler type returned by the getter.
          iconDao = new dralalio.launcher.icon.CustomIconDao(this);
        }
        return iconDao;
      }
    }
  }

  @Override
  public CustomIconDataDao getCustomIconDao() {
    if (customIconDao != null) {
      return customIconDao;
    } else {
      synchronized(this) {
        if(customIconDao == null) {
          // Same double-checked pattern as the other getters; the CustomIconDataDaoImpl is
          // separate from the object returned by getIconDao.
          customIconDao = new CustomIconDataDaoImpl(this);
        }
        return customIconDao;
      }
    }
  }

  @Override
  public PostDao getPostDao() {
    if (postDao != null) {
      return postDao;
    } else {
      synchronized(this) {
        if(postDao == null) {
          // Same double-checked pattern, creating the PostDaoImpl once and passing this database
          // to it.
          postDao = new dralalio.launcher.stream.PostDaoImpl(this);
        }
        return postDao;
      }
    }
  }

  @Override
  public PurchaseDao getPurchaseDao() {
    if (purchaseDao != null) {
      return purchaseDao;
    } else {
      synchronized(this) {
        if(purchaseDao == null) {
          // Same double-checked pattern, creating the PurchaseDaoImpl once and passing this
          // database to it.
          purchaseDao = new PurchaseDaoImpl(this);
        }
        return purchaseDao;
      }
    }
  }
}
