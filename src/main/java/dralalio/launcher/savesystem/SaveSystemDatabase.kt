/*
 * Keeps one lazily built Room database for the process and carries an on-disk copy from schema
 * version 40 up to 48, plus a single step back from 48 to 47. instance builds it once under a
 * lock, and release clears the cached reference so the next instance call builds a fresh one.
 * buildDatabase registers one VersionMigration per step. When the database is opened, Room applies
 * these steps in sequence from the stored version to the version the Database class declares. Each
 * lambda assumes the schema left by the step before it, since columns, tables and indexes created
 * earlier are read, copied or dropped later.
 */
package dralalio.launcher.savesystem

import android.content.Context
import android.os.Process
import android.os.UserManager
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object SaveSystemDatabase {
    @Volatile
    private var database: Database? = null

    /**
     * The one database of the process, built on first use from the application context. Opening
     * it (and so running the migrations) happens on the first query, on the caller's thread.
     */
    fun instance(context: Context): Database = database ?: synchronized(this) {
        // Second check inside the lock: if two threads both saw null, only the first builds, and
        // the second returns that same object. The application context keeps the singleton from
        // holding an Activity.
        database ?: buildDatabase(context.applicationContext).also { database = it }
    }

    /**
     * Forgets the database once the component that used it has closed it, so a later start in the
     * same process opens it anew rather than reusing the closed one.
     */
    fun release() = synchronized(this) {
        // Only drops the reference; any caller still holding the old Database keeps it, and the
        // next instance call goes through buildDatabase again.
        database = null
    }

    /**
     * Public, so a direct call creates a second Room object on the same file outside the
     * singleton. The context given here is captured by the 42-to-43 step to reach UserManager.
     */
    fun buildDatabase(context: Context) = Room.databaseBuilder(context, Database::class.java, "DataBase")
        .addMigrations(
            VersionMigration(40, 41) { db ->
                db.execSQL("DROP INDEX index_NShortcutEntity_shortcut_id")
            },
            VersionMigration(41, 42) { db ->
                db.execSQL("ALTER TABLE AppEntity ADD COLUMN rank INTEGER NOT NULL DEFAULT 0")
            },
            VersionMigration(42, 43) { db ->
                val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
                // The serial of the user running the migration becomes the column default, so
                // every row already stored is tagged as that user's.
                val userSerial = userManager.getSerialNumberForUser(Process.myUserHandle())
                arrayOf(
                        "ShortcutEntity",
                        "WidgetEntity",
                        "AppEntity",
                        "NSCEntity",
                ).forEach {
                    // ADD COLUMN with NOT NULL needs a default, which SQLite fills into each
                    // existing row.
                    db.execSQL("ALTER TABLE $it ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerial")
                }

                // The old unique index on package and class goes first, then a unique index that
                // includes user, so one app can be stored once per user.
                db.execSQL("DROP INDEX index_AppEntity_package_name_class_name")
                db.execSQL("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name_user ON `AppEntity` (package_name, class_name, user)")
            },
            VersionMigration(43, 44) { db ->
                // Create tables
                db.execSQL("CREATE TABLE IF NOT EXISTS Feed ( 'id' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL,'item_index' INTEGER NOT NULL, PRIMARY KEY('id','type','item_index'))")
                db.execSQL("CREATE TABLE IF NOT EXISTS App ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB NOT NULL, 'icon_color' INTEGER NOT NULL, 'version_code' 'INTEGER' NOT NULL, 'install_date' INTEGER NOT NULL, 'added_to_db_date' INTEGER NOT NULL, 'last_updated_date' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'categories' INTEGER NOT NULL, 'store_cat' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'rank' INTEGER NOT NULL, PRIMARY KEY(id))")
                db.execSQL("CREATE TABLE IF NOT EXISTS Widget ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'widget_id' INTEGER NOT NULL, 'width' INTEGER NOT NULL, 'height' INTEGER NOT NULL, 'alignment' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS Shortcut( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT, 'user' INTEGER NOT NULL, 'shortcut_id' TEXT NOT NULL, 'launch_intents' TEXT NOT NULL, 'categories' TEXT NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB, 'icon_color' INTEGER NOT NULL, 'custom_icon' BLOB, 'custom_icon_color' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'fallback_app_id' INTEGER NOT NULL, 'app_id' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'icon_res' TEXT, 'long_label' TEXT, 'rank' INTEGER NOT NULL, 'disabled_message' TEXT, 'disabled_reason' INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // date alone is the primary key, so two Oc rows with the same date cannot both be
                // stored.
                db.execSQL("CREATE TABLE IF NOT EXISTS Oc ( 'date' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY('date'))")

                // Copy data
                db.execSQL("INSERT INTO Feed (id, type, item_index, item_id, item_type) SELECT feed_type, 0, feed_index, id, type FROM FeedEntity")
                // Columns are matched by position, not by name: icon_color_vibrant fills
                // icon_color, usage_rank fills usage, app_type fills categories, modified_icon
                // fills icon and corrected_label fills normalized_label, while store_cat is 0 for
                // every row.
                db.execSQL("INSERT INTO App (id, package_name, class_name, user, flags, icon_color, version_code, install_date, added_to_db_date, last_updated_date, usage ,rank, store_cat, categories,icon,label,normalized_label) SELECT id, package_name, class_name, user, flags, icon_color_vibrant, version_code, install_date, added_to_db_date, last_updated_date, usage_rank, rank, 0, app_type, modified_icon, label, corrected_label FROM AppEntity")
                // Each OcEntity row keeps its date as the key, with item_type set to 0 and flags
                // to 1.
                db.execSQL("INSERT INTO Oc (date, item_id, item_type, flags) SELECT date, id, 0, 1 FROM OcEntity")

                // Move feed entries with id 24 to id 7
                db.execSQL("UPDATE Feed SET id = 7 WHERE id = " + 8 * 3)

                // Drop old tables
                arrayOf(
                        "AppEntity",
                        "FeedEntity",
                        "WidgetEntity",
                        "NSCEntity",
                        "ShortcutEntity",
                        "OcEntity",
                ).forEach {
                    // Dropping comes only after the INSERT ... SELECT statements above, which read
                    // from these tables; SQLite drops a table's indexes along with it.
                    db.execSQL("DROP TABLE $it")
                }

                // Add indices
                db.execSQL("CREATE UNIQUE INDEX app_entity_pcu_index ON App (package_name, class_name, user)")
            },
            VersionMigration(44, 45) { db ->
                // Create tables
                db.execSQL("CREATE TABLE IF NOT EXISTS Post ('id' INTEGER NOT NULL, 'title' TEXT NOT NULL, 'type' TEXT NOT NULL, 'timestamp' INTEGER NOT NULL, 'img_url' TEXT, 'content' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('id'))")
                db.execSQL("CREATE TABLE IF NOT EXISTS VoteOption ('id' INTEGER NOT NULL, 'post' INTEGER NOT NULL, 'data' TEXT NOT NULL, PRIMARY KEY('id'), FOREIGN KEY('post') REFERENCES 'Post'('id') ON UPDATE CASCADE ON DELETE CASCADE)")
                // An index on the foreign key column lets lookups of a post's options, and
                // cascades, avoid a full table scan.
                db.execSQL("CREATE INDEX index_VoteOption_post ON VoteOption ('post')")
                // purchase_token is the primary key, so a second row with the same token fails to
                // insert unless a conflict clause says otherwise.
                db.execSQL("CREATE TABLE IF NOT EXISTS Purchase ('purchase_token' TEXT NOT NULL," +
                        "'sku' TEXT NOT NULL, 'purchase_time' INTEGER NOT NULL, 'order_id' TEXT NOT NULL, 'jwt' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('purchase_token'))")

                // Create new table
                db.execSQL("CREATE TABLE IF NOT EXISTS ShortcutNew (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `icon` BLOB, `icon_color` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)")
                // Copy over old data
                db.execSQL("INSERT INTO ShortcutNew (id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, original_label, normalized_label, flags, icon, icon_color, original_icon, original_icon_color, time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank) SELECT id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, NULL,           normalized_label, flags, icon, icon_color, NULL,          0,                   time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank FROM Shortcut")
                // Delete old
                db.execSQL("DROP TABLE Shortcut")
                // Rename
                db.execSQL("ALTER TABLE ShortcutNew RENAME TO Shortcut")
            },
            VersionMigration(45, 46) { db ->
                db.execSQL("UPDATE Widget SET alignment = 0 WHERE alignment = 1")
                // Order matters: 1 becomes 0 before 2 becomes 1. In the other order, rows that
                // began at 2 would turn into 1 and then 0. Example: alignment 2 ends as 1,
                // alignment 1 ends as 0, and any other value is left alone.
                db.execSQL("UPDATE Widget SET alignment = 1 WHERE alignment = 2")
            },
            VersionMigration(46, 47) { db ->
                db.execSQL("""
                        CREATE TABLE IF NOT EXISTS CustomIcon (
                            'item_id' INTEGER NOT NULL,
                            'item_type' INTEGER NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'icon_icon_pack_package_name' TEXT NOT NULL,
                            'icon_resource_name' TEXT,
                            'icon' BLOB,
                            'icon_color' INTEGER NOT NULL,
                            'launcher_icon_pack_package_name' TEXT NOT NULL,
                            'suggestion_index' INTEGER NOT NULL,
                            'version' INTEGER NOT NULL,
                            PRIMARY KEY ('item_id', 'item_type', 'launcher_icon_pack_package_name', 'suggestion_index')
                        )
                        """)
                // IF NOT EXISTS, here and on the table above, lets the step run without error on a
                // database that already has these objects.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_item_id_item_type ON CustomIcon ('item_id', 'item_type')")
                // Separate index for lookups by launcher_icon_pack_package_name alone, which the
                // composite primary key cannot serve because that column is not its first.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_launcher_icon_pack_package_name ON CustomIcon ('launcher_icon_pack_package_name')")

                // feed_type is an AUTOINCREMENT key, so SQLite never hands out a value used
                // before, even after rows are deleted.
                db.execSQL("""
                        CREATE TABLE IF NOT EXISTS ContextualProfile (
                            'feed_type' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                            'uuid' TEXT NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'creation_time' INTEGER NOT NULL,
                            'last_trigger_time' INTEGER NOT NULL
                        )
                        """)
                // The unique index keeps each uuid to at most one profile; inserting a duplicate
                // fails unless a conflict clause is given.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_ContextualProfile_uuid ON ContextualProfile (uuid)")
            },
            VersionMigration(47, 48) { db ->
                db.execSQL("""
                        CREATE TABLE IF NOT EXISTS Notification (
                            'key' TEXT NOT NULL,
                            'package' TEXT NOT NULL,
                            'user' INTEGER NOT NULL,
                            'post_time' INTEGER NOT NULL,
                            'reference_time' INTEGER NOT NULL,
                            'removed_time' INTEGER NOT NULL,
                            'time_zone_offset' INTEGER NOT NULL,
                            'channel_id' TEXT,
                            'parent_channel_id' TEXT,
                            'channel_name' TEXT,
                            'importance' INTEGER NOT NULL,
                            'sentiment' INTEGER,
                            'removed_reason' INTEGER NOT NULL,
                            'category' TEXT,
                            'shortcut_id' TEXT,
                            'flags' INTEGER NOT NULL,
                            PRIMARY KEY ('key', 'post_time')
                        )
                        """)
            },
            VersionMigration(48, 47) { db ->
                db.execSQL("DROP TABLE Notification")
            },
        )
        .build()

    // Migration helper that runs the given action on the database
    class VersionMigration(startVersion: Int, endVersion: Int, private val action: (db: SupportSQLiteDatabase) -> Unit) : Migration(startVersion, endVersion) {
        // Runs while Room opens the database, inside the upgrade or downgrade transaction; if the
        // action throws, its changes roll back and opening fails.
        override fun migrate(database: SupportSQLiteDatabase) {
            action(database)
        }
    }
}
