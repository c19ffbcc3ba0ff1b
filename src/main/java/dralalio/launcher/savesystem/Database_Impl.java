package dralalio.launcher.savesystem;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import weather.AppDao;
import weather.AppDaoImpl;
import weather.CustomIconDataDao;
import weather.CustomIconDataDaoImpl;
import weather.DBUtil;
import weather.SqlDatabase;
import weather.SqlOpenHelper;
import weather.TableSchema;
import weather.UsageDao;
import weather.UsageDaoImpl;

import dralalio.launcher.icon.IconUploadHandler;
import dralalio.launcher.purchase.PurchaseDao;
import dralalio.launcher.purchase.PurchaseDaoImpl;
import dralalio.launcher.shortcut.ShortcutDao;
import dralalio.launcher.shortcut.ShortcutDaoImpl;
import dralalio.launcher.stream.BaseDao;
import dralalio.launcher.widget.WidgetDao;
import dralalio.launcher.widget.WidgetDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class Database_Impl extends Database {
    /**
     * Each DAO is created lazily, once per database instance. The fields are volatile so the
     * unlocked read in each getter sees a fully published object.
     */
    private volatile AppDao feedDao;
  private volatile UsageDao usageDao;
  private volatile ShortcutDao shortcutDao;
  private volatile WidgetDao widgetDao;
  private volatile IconUploadHandler iconDao;
  private volatile CustomIconDataDao customIconDao;
  private volatile BaseDao postDao;
  private volatile PurchaseDao purchaseDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists every table that change notifications cover. A new entity table must be added here as
    // well as in createAllTables and dropAllTables, or observers of it are never notified. The two
    // empty maps mean there are no shadow tables and no views to track.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "App","Feed","ContextualProfile","Oc","Shortcut","Widget","CustomIcon","Purchase","Post","VoteOption");
  }

  @Override
  protected SqlOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The number passed to the Delegate is the schema version. Changing any table below without
    // raising it leaves onValidateSchema to reject existing databases.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(47) {
      @Override
      public void createAllTables(SqlDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `App` (`icon` BLOB NOT NULL, `label` TEXT NOT NULL, `normalized_label` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `icon_color` INTEGER NOT NULL, `version_code` INTEGER NOT NULL, `install_date` INTEGER NOT NULL, `added_to_db_date` INTEGER NOT NULL, `last_updated_date` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `rank` INTEGER NOT NULL, `store_cat` INTEGER NOT NULL, `categories` INTEGER NOT NULL)");
        // Allows only one App row per (package_name, class_name, user). Inserting the same
        // component again for the same user breaks this unique constraint.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `app_entity_pcu_index` ON `App` (`package_name`, `class_name`, `user`)");
        // Feed rows are keyed by (id, type, item_index). The same item_id may appear at several
        // positions.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Feed` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `item_index` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`id`, `type`, `item_index`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ContextualProfile` (`feed_type` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `flags` INTEGER NOT NULL, `creation_time` INTEGER NOT NULL, `last_trigger_time` INTEGER NOT NULL)");
        // Each uuid can appear at most once. The row key is the autoincrement `feed_type`, not the
        // uuid.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ContextualProfile_uuid` ON `ContextualProfile` (`uuid`)");
        // `date` is the whole primary key, so two Oc rows with the same date value cannot both
        // exist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Oc` (`date` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`date`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Shortcut` (`icon` BLOB, `icon_color` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Widget` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `widget_id` INTEGER NOT NULL, `label` TEXT NOT NULL, `normalized_label` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `alignment` INTEGER NOT NULL, `flags` INTEGER NOT NULL)");
        // A CustomIcon row is keyed by item, icon pack and suggestion slot together. One item can
        // hold several suggestions per pack, separated by `suggestion_index`.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CustomIcon` (`icon` BLOB, `icon_color` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `icon_icon_pack_package_name` TEXT NOT NULL, `icon_resource_name` TEXT, `launcher_icon_pack_package_name` TEXT NOT NULL, `suggestion_index` INTEGER NOT NULL, `version` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `item_type`, `launcher_icon_pack_package_name`, `suggestion_index`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_CustomIcon_item_id_item_type` ON `CustomIcon` (`item_id`, `item_type`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_CustomIcon_launcher_icon_pack_package_name` ON `CustomIcon` (`launcher_icon_pack_package_name`)");
        // Purchases are keyed by `purchase_token`. A second row with the same token is a key
        // conflict.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Purchase` (`purchase_token` TEXT NOT NULL, `sku` TEXT NOT NULL, `purchase_time` INTEGER NOT NULL, `order_id` TEXT NOT NULL, `jwt` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`purchase_token`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Post` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `img_url` TEXT, `content` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Deleting or renaming a Post id deletes or rewrites its VoteOption rows. This only works
        // while foreign keys are on (see onOpen). Post must exist first, so it is created before
        // VoteOption.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VoteOption` (`id` INTEGER NOT NULL, `post` INTEGER NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`post`) REFERENCES `Post`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // A VoteOption row must point to a Post id. This index on `post` lets each cascade find
        // the child rows without a full table scan.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_VoteOption_post` ON `VoteOption` (`post`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash must equal the first hash passed with this delegate. The open helper
        // compares them on open, so editing one without the other makes every open fail. The row
        // is always written with key 42, and INSERT OR REPLACE keeps it a single row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9b7cabc2deebb0a6b4e84ee4a5e860da')");
      }

      @Override
      public void dropAllTables(SqlDatabase _db) {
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
        // Runs only after all tables are dropped, so callbacks see an empty schema. mCallbacks may
        // be null when none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SqlDatabase _db) {
        // Table creation has already happened by this point, so creation callbacks can insert
        // rows.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SqlDatabase _db) {
        mDatabase = _db;
        // SQLite turns foreign-key enforcement off on each new connection. It is switched on at
        // every open so the VoteOption to Post cascade actually runs.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SqlDatabase _db) {
      }

      @Override
      public void onPreMigrate(SqlDatabase _db) {
        // Called before migration steps run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares each entity's expected schema with the table found in the database.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SqlDatabase _db) {
        // The map size matches the column count, 17 here. Column arguments are name, type,
        // not-null flag, position in the primary key (0 when not part of it), default and origin.
        // Every entry must mirror the CREATE statement for App, or validation fails.
        final HashMap<String, TableSchema.Column> _columnsApp = new HashMap<String, TableSchema.Column>(17);
        _columnsApp.put("icon", new TableSchema.Column("icon", "BLOB", true, 0, null, 1));
        _columnsApp.put("label", new TableSchema.Column("label", "TEXT", true, 0, null, 1));
        _columnsApp.put("normalized_label", new TableSchema.Column("normalized_label", "TEXT", true, 0, null, 1));
        _columnsApp.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
        _columnsApp.put("package_name", new TableSchema.Column("package_name", "TEXT", true, 0, null, 1));
        _columnsApp.put("class_name", new TableSchema.Column("class_name", "TEXT", true, 0, null, 1));
        _columnsApp.put("user", new TableSchema.Column("user", "INTEGER", true, 0, null, 1));
        _columnsApp.put("flags", new TableSchema.Column("flags", "INTEGER", true, 0, null, 1));
        _columnsApp.put("icon_color", new TableSchema.Column("icon_color", "INTEGER", true, 0, null, 1));
        _columnsApp.put("version_code", new TableSchema.Column("version_code", "INTEGER", true, 0, null, 1));
        _columnsApp.put("install_date", new TableSchema.Column("install_date", "INTEGER", true, 0, null, 1));
        _columnsApp.put("added_to_db_date", new TableSchema.Column("added_to_db_date", "INTEGER", true, 0, null, 1));
        _columnsApp.put("last_updated_date", new TableSchema.Column("last_updated_date", "INTEGER", true, 0, null, 1));
        _columnsApp.put("usage", new TableSchema.Column("usage", "INTEGER", true, 0, null, 1));
        _columnsApp.put("rank", new TableSchema.Column("rank", "INTEGER", true, 0, null, 1));
        _columnsApp.put("store_cat", new TableSchema.Column("store_cat", "INTEGER", true, 0, null, 1));
        _columnsApp.put("categories", new TableSchema.Column("categories", "INTEGER", true, 0, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysApp = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesApp = new HashSet<TableSchema.Index>(1);
        _indicesApp.add(new TableSchema.Index("app_entity_pcu_index", true, Arrays.asList("package_name","class_name","user")));
        final TableSchema _infoApp = new TableSchema("App", _columnsApp, _foreignKeysApp, _indicesApp);
        final TableSchema _existingApp = TableSchema.read(_db, "App");
        // Validation stops at the first table that differs. Only that table's expected and found
        // schema appear in the message, and later tables are not checked.
        if (! _infoApp.equals(_existingApp)) {
          return new RoomOpenHelper.ValidationResult(false, "App(dralalio.launcher.app.AppEntity).\n"
                  + " Expected:\n" + _infoApp + "\n"
                  + " Found:\n" + _existingApp);
        }
        final HashMap<String, TableSchema.Column> _columnsFeed = new HashMap<String, TableSchema.Column>(5);
        // The primary key positions 1, 2 and 3 follow the order in PRIMARY KEY(`id`, `type`,
        // `item_index`). Reordering that clause changes which column must carry which number.
        _columnsFeed.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFeed.put("type", new TableSchema.Column("type", "INTEGER", true, 2, null, 1));
        _columnsFeed.put("item_index", new TableSchema.Column("item_index", "INTEGER", true, 3, null, 1));
        _columnsFeed.put("item_id", new TableSchema.Column("item_id", "INTEGER", true, 0, null, 1));
        _columnsFeed.put("item_type", new TableSchema.Column("item_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysFeed = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesFeed = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoFeed = new TableSchema("Feed", _columnsFeed, _foreignKeysFeed, _indicesFeed);
        final TableSchema _existingFeed = TableSchema.read(_db, "Feed");
        if (! _infoFeed.equals(_existingFeed)) {
          return new RoomOpenHelper.ValidationResult(false, "Feed(dralalio.launcher.item_info.feed.FeedEntity).\n"
                  + " Expected:\n" + _infoFeed + "\n"
                  + " Found:\n" + _existingFeed);
        }
        final HashMap<String, TableSchema.Column> _columnsContextualProfile = new HashMap<String, TableSchema.Column>(5);
        _columnsContextualProfile.put("feed_type", new TableSchema.Column("feed_type", "INTEGER", true, 1, null, 1));
        _columnsContextualProfile.put("uuid", new TableSchema.Column("uuid", "TEXT", true, 0, null, 1));
        _columnsContextualProfile.put("flags", new TableSchema.Column("flags", "INTEGER", true, 0, null, 1));
        _columnsContextualProfile.put("creation_time", new TableSchema.Column("creation_time", "INTEGER", true, 0, null, 1));
        _columnsContextualProfile.put("last_trigger_time", new TableSchema.Column("last_trigger_time", "INTEGER", true, 0, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysContextualProfile = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesContextualProfile = new HashSet<TableSchema.Index>(1);
        _indicesContextualProfile.add(new TableSchema.Index("index_ContextualProfile_uuid", true, Arrays.asList("uuid")));
        final TableSchema _infoContextualProfile = new TableSchema("ContextualProfile", _columnsContextualProfile, _foreignKeysContextualProfile, _indicesContextualProfile);
        final TableSchema _existingContextualProfile = TableSchema.read(_db, "ContextualProfile");
        if (! _infoContextualProfile.equals(_existingContextualProfile)) {
          return new RoomOpenHelper.ValidationResult(false, "ContextualProfile(dralalio.launcher.contextual.ContextualProfileEntity).\n"
                  + " Expected:\n" + _infoContextualProfile + "\n"
                  + " Found:\n" + _existingContextualProfile);
        }
        final HashMap<String, TableSchema.Column> _columnsOc = new HashMap<String, TableSchema.Column>(4);
        _columnsOc.put("date", new TableSchema.Column("date", "INTEGER", true, 1, null, 1));
        _columnsOc.put("flags", new TableSchema.Column("flags", "INTEGER", true, 0, null, 1));
        _columnsOc.put("item_id", new TableSchema.Column("item_id", "INTEGER", true, 0, null, 1));
        _columnsOc.put("item_type", new TableSchema.Column("item_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysOc = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesOc = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoOc = new TableSchema("Oc", _columnsOc, _foreignKeysOc, _indicesOc);
        final TableSchema _existingOc = TableSchema.read(_db, "Oc");
        if (! _infoOc.equals(_existingOc)) {
          return new RoomOpenHelper.ValidationResult(false, "Oc(dralalio.launcher.usage.OcEntity).\n"
                  + " Expected:\n" + _infoOc + "\n"
                  + " Found:\n" + _existingOc);
        }
        final HashMap<String, TableSchema.Column> _columnsShortcut = new HashMap<String, TableSchema.Column>(23);
        // The not-null flag is false here because `icon` is declared without NOT NULL. The same
        // applies to class_name, original_label, original_icon, icon_res and long_label below.
        _columnsShortcut.put("icon", new TableSchema.Column("icon", "BLOB", false, 0, null, 1));
        _columnsShortcut.put("icon_color", new TableSchema.Column("icon_color", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
        _columnsShortcut.put("package_name", new TableSchema.Column("package_name", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("class_name", new TableSchema.Column("class_name", "TEXT", false, 0, null, 1));
        _columnsShortcut.put("user", new TableSchema.Column("user", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("shortcut_id", new TableSchema.Column("shortcut_id", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("launch_intents", new TableSchema.Column("launch_intents", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("categories", new TableSchema.Column("categories", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("label", new TableSchema.Column("label", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("original_label", new TableSchema.Column("original_label", "TEXT", false, 0, null, 1));
        _columnsShortcut.put("normalized_label", new TableSchema.Column("normalized_label", "TEXT", true, 0, null, 1));
        _columnsShortcut.put("flags", new TableSchema.Column("flags", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("original_icon", new TableSchema.Column("original_icon", "BLOB", false, 0, null, 1));
        _columnsShortcut.put("original_icon_color", new TableSchema.Column("original_icon_color", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("time_stamp", new TableSchema.Column("time_stamp", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("type", new TableSchema.Column("type", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("fallback_app_id", new TableSchema.Column("fallback_app_id", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("app_id", new TableSchema.Column("app_id", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("usage", new TableSchema.Column("usage", "INTEGER", true, 0, null, 1));
        _columnsShortcut.put("icon_res", new TableSchema.Column("icon_res", "TEXT", false, 0, null, 1));
        _columnsShortcut.put("long_label", new TableSchema.Column("long_label", "TEXT", false, 0, null, 1));
        _columnsShortcut.put("rank", new TableSchema.Column("rank", "INTEGER", true, 0, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysShortcut = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesShortcut = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoShortcut = new TableSchema("Shortcut", _columnsShortcut, _foreignKeysShortcut, _indicesShortcut);
        final TableSchema _existingShortcut = TableSchema.read(_db, "Shortcut");
        if (! _infoShortcut.equals(_existingShortcut)) {
          return new RoomOpenHelper.ValidationResult(false, "Shortcut(dralalio.launcher.shortcut.ShortcutEntity).\n"
                  + " Expected:\n" + _infoShortcut + "\n"
                  + " Found:\n" + _existingShortcut);
        }
        final HashMap<String, TableSchema.Column> _columnsWidget = new HashMap<String, TableSchema.Column>(12);
        _columnsWidget.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
        _columnsWidget.put("package_name", new TableSchema.Column("package_name", "TEXT", true, 0, null, 1));
        _columnsWidget.put("class_name", new TableSchema.Column("class_name", "TEXT", true, 0, null, 1));
        _columnsWidget.put("user", new TableSchema.Column("user", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("time_stamp", new TableSchema.Column("time_stamp", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("widget_id", new TableSchema.Column("widget_id", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("label", new TableSchema.Column("label", "TEXT", true, 0, null, 1));
        _columnsWidget.put("normalized_label", new TableSchema.Column("normalized_label", "TEXT", true, 0, null, 1));
        _columnsWidget.put("width", new TableSchema.Column("width", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("height", new TableSchema.Column("height", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("alignment", new TableSchema.Column("alignment", "INTEGER", true, 0, null, 1));
        _columnsWidget.put("flags", new TableSchema.Column("flags", "INTEGER", true, 0, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysWidget = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesWidget = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoWidget = new TableSchema("Widget", _columnsWidget, _foreignKeysWidget, _indicesWidget);
        final TableSchema _existingWidget = TableSchema.read(_db, "Widget");
        if (! _infoWidget.equals(_existingWidget)) {
          return new RoomOpenHelper.ValidationResult(false, "Widget(dralalio.launcher.widget.WidgetEntity).\n"
                  + " Expected:\n" + _infoWidget + "\n"
                  + " Found:\n" + _existingWidget);
        }
        final HashMap<String, TableSchema.Column> _columnsCustomIcon = new HashMap<String, TableSchema.Column>(10);
        _columnsCustomIcon.put("icon", new TableSchema.Column("icon", "BLOB", false, 0, null, 1));
        _columnsCustomIcon.put("icon_color", new TableSchema.Column("icon_color", "INTEGER", true, 0, null, 1));
        _columnsCustomIcon.put("flags", new TableSchema.Column("flags", "INTEGER", true, 0, null, 1));
        _columnsCustomIcon.put("icon_icon_pack_package_name", new TableSchema.Column("icon_icon_pack_package_name", "TEXT", true, 0, null, 1));
        _columnsCustomIcon.put("icon_resource_name", new TableSchema.Column("icon_resource_name", "TEXT", false, 0, null, 1));
        // The primary key order is item_id 1, item_type 2, launcher_icon_pack_package_name 3,
        // suggestion_index 4. The numbers are set by the key clause, not by the order the columns
        // are declared.
        _columnsCustomIcon.put("launcher_icon_pack_package_name", new TableSchema.Column("launcher_icon_pack_package_name", "TEXT", true, 3, null, 1));
        _columnsCustomIcon.put("suggestion_index", new TableSchema.Column("suggestion_index", "INTEGER", true, 4, null, 1));
        _columnsCustomIcon.put("version", new TableSchema.Column("version", "INTEGER", true, 0, null, 1));
        _columnsCustomIcon.put("item_id", new TableSchema.Column("item_id", "INTEGER", true, 1, null, 1));
        _columnsCustomIcon.put("item_type", new TableSchema.Column("item_type", "INTEGER", true, 2, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysCustomIcon = new HashSet<TableSchema.ForeignKey>(0);
        // Both CustomIcon indexes are non-unique, matching their plain CREATE INDEX statements.
        final HashSet<TableSchema.Index> _indicesCustomIcon = new HashSet<TableSchema.Index>(2);
        _indicesCustomIcon.add(new TableSchema.Index("index_CustomIcon_item_id_item_type", false, Arrays.asList("item_id","item_type")));
        _indicesCustomIcon.add(new TableSchema.Index("index_CustomIcon_launcher_icon_pack_package_name", false, Arrays.asList("launcher_icon_pack_package_name")));
        final TableSchema _infoCustomIcon = new TableSchema("CustomIcon", _columnsCustomIcon, _foreignKeysCustomIcon, _indicesCustomIcon);
        final TableSchema _existingCustomIcon = TableSchema.read(_db, "CustomIcon");
        if (! _infoCustomIcon.equals(_existingCustomIcon)) {
          return new RoomOpenHelper.ValidationResult(false, "CustomIcon(dralalio.launcher.icon.CustomIconEntity).\n"
                  + " Expected:\n" + _infoCustomIcon + "\n"
                  + " Found:\n" + _existingCustomIcon);
        }
        final HashMap<String, TableSchema.Column> _columnsPurchase = new HashMap<String, TableSchema.Column>(6);
        _columnsPurchase.put("purchase_token", new TableSchema.Column("purchase_token", "TEXT", true, 1, null, 1));
        _columnsPurchase.put("sku", new TableSchema.Column("sku", "TEXT", true, 0, null, 1));
        _columnsPurchase.put("purchase_time", new TableSchema.Column("purchase_time", "INTEGER", true, 0, null, 1));
        _columnsPurchase.put("order_id", new TableSchema.Column("order_id", "TEXT", true, 0, null, 1));
        _columnsPurchase.put("jwt", new TableSchema.Column("jwt", "TEXT", false, 0, null, 1));
        _columnsPurchase.put("flags", new TableSchema.Column("flags", "INTEGER", true, 0, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysPurchase = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesPurchase = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoPurchase = new TableSchema("Purchase", _columnsPurchase, _foreignKeysPurchase, _indicesPurchase);
        final TableSchema _existingPurchase = TableSchema.read(_db, "Purchase");
        if (! _infoPurchase.equals(_existingPurchase)) {
          return new RoomOpenHelper.ValidationResult(false, "Purchase(dralalio.launcher.purchase.PurchaseEntity).\n"
                  + " Expected:\n" + _infoPurchase + "\n"
                  + " Found:\n" + _existingPurchase);
        }
        final HashMap<String, TableSchema.Column> _columnsPost = new HashMap<String, TableSchema.Column>(7);
        _columnsPost.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPost.put("title", new TableSchema.Column("title", "TEXT", true, 0, null, 1));
        _columnsPost.put("type", new TableSchema.Column("type", "TEXT", true, 0, null, 1));
        _columnsPost.put("timestamp", new TableSchema.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsPost.put("img_url", new TableSchema.Column("img_url", "TEXT", false, 0, null, 1));
        _columnsPost.put("content", new TableSchema.Column("content", "TEXT", false, 0, null, 1));
        _columnsPost.put("flags", new TableSchema.Column("flags", "INTEGER", true, 0, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysPost = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesPost = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoPost = new TableSchema("Post", _columnsPost, _foreignKeysPost, _indicesPost);
        final TableSchema _existingPost = TableSchema.read(_db, "Post");
        if (! _infoPost.equals(_existingPost)) {
          return new RoomOpenHelper.ValidationResult(false, "Post(dralalio.launcher.stream.PostEntity).\n"
                  + " Expected:\n" + _infoPost + "\n"
                  + " Found:\n" + _existingPost);
        }
        final HashMap<String, TableSchema.Column> _columnsVoteOption = new HashMap<String, TableSchema.Column>(3);
        _columnsVoteOption.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
        _columnsVoteOption.put("post", new TableSchema.Column("post", "INTEGER", true, 0, null, 1));
        _columnsVoteOption.put("data", new TableSchema.Column("data", "TEXT", true, 0, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysVoteOption = new HashSet<TableSchema.ForeignKey>(1);
        // Must mirror the FOREIGN KEY clause of VoteOption: the referenced table, CASCADE for both
        // actions, and `post` mapped to Post.`id`.
        _foreignKeysVoteOption.add(new TableSchema.ForeignKey("Post", "CASCADE", "CASCADE", Arrays.asList("post"), Arrays.asList("id")));
        final HashSet<TableSchema.Index> _indicesVoteOption = new HashSet<TableSchema.Index>(1);
        _indicesVoteOption.add(new TableSchema.Index("index_VoteOption_post", false, Arrays.asList("post")));
        final TableSchema _infoVoteOption = new TableSchema("VoteOption", _columnsVoteOption, _foreignKeysVoteOption, _indicesVoteOption);
        final TableSchema _existingVoteOption = TableSchema.read(_db, "VoteOption");
        if (! _infoVoteOption.equals(_existingVoteOption)) {
          return new RoomOpenHelper.ValidationResult(false, "VoteOption(dralalio.launcher.stream.VoteOptionEntity).\n"
                  + " Expected:\n" + _infoVoteOption + "\n"
                  + " Found:\n" + _existingVoteOption);
        }
        // Reached only when all ten tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9b7cabc2deebb0a6b4e84ee4a5e860da", "0ee01c27b9105932cc28638058da908a");
    // The open helper uses the database name from the configuration. The configured factory
    // decides which helper implementation backs it. The callback above handles creation, migration
    // and validation for that helper.
    final SqlOpenHelper.Configuration.Builder _sqliteConfig = SqlOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfig.name(configuration.name);
    _sqliteConfig.callback(_openCallback);
    final SqlOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig.build());
    return _helper;
  }

  @Override
  public AppDao getAppDao() {
    // The fast path skips the lock once the DAO exists. The check is repeated inside the lock so
    // two racing threads still build only one instance.
    if (feedDao != null) {
      return feedDao;
    } else {
      synchronized(this) {
        if(feedDao == null) {
          feedDao = new AppDaoImpl(this);
        }
        return feedDao;
      }
    }
  }

  @Override
  public UsageDao getUsageDao() {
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
          customIconDao = new CustomIconDataDaoImpl(this);
        }
        return customIconDao;
      }
    }
  }

  @Override
  public BaseDao getPostDao() {
    if (postDao != null) {
      return postDao;
    } else {
      synchronized(this) {
        if(postDao == null) {
          postDao = new dralalio.launcher.stream.PostDao(this);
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
          purchaseDao = new PurchaseDaoImpl(this);
        }
        return purchaseDao;
      }
    }
  }
}
